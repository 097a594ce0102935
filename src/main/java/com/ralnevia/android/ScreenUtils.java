/*
 * Static helpers about screen decorations, with sizes in pixels. Navigation bar presence is judged
 * by comparing the full display height with the usable height and checking that the gap equals the
 * system navigation bar height. Bar heights come from the theme's action bar size or from the
 * platform dimension resources, falling back to 0 when not found.
 */
package com.ralnevia.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.DisplayMetrics;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

public class ScreenUtils {

    /**
     * Returns true when the device has neither a hardware home key
     * nor a permanent menu key.
     */
    public static boolean hasNoHardwareKeys(Context context) {
        // deviceHasKey reports whether any key map on the device has a home key.
        boolean hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);

        boolean hasMenuKey = ViewConfigurationCompat.hasPermanentMenuKey(ViewConfiguration.get(context));
        return !hasHomeKey && !hasMenuKey;
    }

    public static boolean hasNavigationBar(Activity activity) {
        boolean haveNavBar = false;
        // A null activity, or an API level below 17, always gives false.
        if (activity == null) {
            return haveNavBar;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getRealMetrics is only available with API 17 and +
            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // the height difference must equal the navigation bar height
            if (realDisplayMetrics.heightPixels > displayMetrics.heightPixels
                    && realDisplayMetrics.heightPixels - displayMetrics.heightPixels == getNavigationBarHeight(activity)) {
                haveNavBar = true;
            } else {
                haveNavBar = false;
            }
            return haveNavBar;
        }
        return haveNavBar;
    }

    /**
     * get action bar height in px
     */
    public static int getActionBarHeight(Context context ){
        int actionBarHeight = 0;
        if(context != null){
            // Resolved against the context's own theme; if the attribute has no value,
            // getDimension returns the default 0.
            TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                    new int[] { R.attr.actionBarSize });
            actionBarHeight = (int) styledAttributes.getDimension(0, 0);
            // The TypedArray is recycled after the one value is read.
            styledAttributes.recycle();
        }
        return actionBarHeight;
    }

    /**
     * get navigation bar height in px
     */
    public static int getNavigationBarHeight(Context context) {
        // The context must be non-null here, unlike in the action bar and status bar helpers.
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        // getIdentifier returns 0 when the platform has no such dimension, so only positive ids
        // are read.
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static int getStatusBarHeight(Context context){
        int statusBarHeight = 0;
        // A null context, or no status bar dimension on the platform, leaves the height at 0.
        if(context != null){
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }
}
