package com.ralnevia.android.storage;

import android.content.Context;

import java.io.File;

/**
 * Where the app writes its short-lived media.
 */
public class CacheDirs {

    /**
     * A new name for a recorded video in the app's cache folder (on external storage when there
     * is one).
     */
    public static File createVideoFile(Context context) {
        // getExternalCacheDir returns null when external storage is unavailable, and the internal
        // cache folder is used then.
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
    }
}
