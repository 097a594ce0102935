/*
 * Replays an action that was stored in ShareState before it could be handled, such as a view link
 * opened while logged out. Each method acts only if its flag is set, then clears the flag and its
 * URI so the action runs once. It returns true when it launched something.
 */
package com.ralnevia.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnevia.android.snap.EditPhotoActivity;
import com.ralnevia.android.util.FileUtils;

import java.io.File;

public class PendingIntentHandler {

    public static boolean launchPendingEditPhoto(final Context context) {
        boolean result = false;

        if (ShareState.getInstance().isHandleShareIntent()) {
            // edit photo if the image was shared from other apps to Remark
            final String imagePath = FileUtils.getPathFromUri(context,
                    ShareState.getInstance().getShareDataUri());

            EditPhotoActivity.startPhotoEdit(context, new File(imagePath), 0, null);

            ShareState.getInstance().setHandleShareIntent(false);
            ShareState.getInstance().setShareDataUri((Uri) null);
            result = true;
        }

        return result;
    }

    public static boolean launchPendingView(final Context context) {
        boolean result = false;

        if (ShareState.getInstance().isHandleViewIntent()) {
            final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            viewIntent.setData(ShareState.getInstance().getBrowseViewUri());
            context.startActivity(viewIntent);

            ShareState.getInstance().setHandleViewIntent(false);
            ShareState.getInstance().setBrowseViewUri((Uri) null);
            result = true;
        }

        return result;
    }
}
