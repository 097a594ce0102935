package com.ralnevia.android.host;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * The phone's screenshots. A phone saves a screenshot as a PNG in Pictures/Screenshots through its media provider,
 * which notifies the new image's URI to the observers of the images. Robolectric's media provider
 * (FakeMediaProvider) stores the image but notifies no one: the host notifies the URI, as a phone's provider does.
 */
public final class PhoneMediaStore {

    private PhoneMediaStore() {
    }

    /** The user takes a screenshot of the activity shown. */
    public static void screenshot(Activity activity) throws IOException {
        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        // The current time in the name keeps successive screenshots apart.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Screenshot_" + System.currentTimeMillis() + ".png");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Screenshots");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        Uri image = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The provider chose the file's path on insert; the DATA column gives it for writing.
        try (Cursor file = resolver.query(image, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            file.moveToFirst();
            PhoneHost.savePng(activity, new File(file.getString(0)));
        }
        // The notification comes after the PNG is written, so observers find a complete image.
        resolver.notifyChange(image, null);
    }
}
