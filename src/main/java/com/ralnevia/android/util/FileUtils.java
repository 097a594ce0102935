package com.ralnevia.android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * File helpers in the app's own folders: copies, and fresh names for the pictures and videos the
 * app writes.
 */
public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Copies src over dst, then deletes src when deleteSource is set. False if the copy failed.
     */
    public static boolean copyFile(File src, File dst, boolean deleteSource) {
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dst);
        } catch (IOException e) {
            Logger.warn(TAG, "copy failed " + src + ": " + e.getMessage());
            return false;
        }
        // The source is deleted only after a complete copy. If deleting fails, the copy remains
        // but the result is false.
        return !deleteSource || src.delete();
    }

    /** Copies the content behind a Uri (a share from another app) into the app's files. */
    public static File copyToLocalFile(Context context, Uri uri) {
        // Each call gets a random UUID name, so shares never overwrite each other. On failure null
        // is returned, and a partly written file may remain.
        File file = new File(context.getFilesDir(), "share-" + UUID.randomUUID());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            copy(in, file);
            return file;
        } catch (IOException e) {
            Logger.warn(TAG, "copy failed " + uri + ": " + e.getMessage());
            return null;
        }
    }

    /** A new name for a short-lived picture (the cover of a post) in the cache folder. */
    public static File createTempFile(Context context, boolean webp) {
        // The cache folder may be cleared by the system when space is low, unlike the files folder
        // that createImageFile uses.
        return new File(context.getCacheDir(), UUID.randomUUID() + (webp ? ".webp" : ".jpg"));
    }

    /** A new name for a transcoded video. */
    public static File createOutputFile(Context context) {
        return new File(context.getFilesDir(), "VID-" + UUID.randomUUID() + ".mp4");
    }

    /** A new name for a picture the app keeps (a profile photo). */
    public static File createImageFile(Context context, boolean webp) {
        return new File(context.getFilesDir(), "IMG-" + UUID.randomUUID() + (webp ? ".webp" : ".jpg"));
    }

    /** The file path behind a file: Uri, or the media store's data column of a content: Uri. */
    public static String getPathFromUri(Context context, Uri uri) {
        // A file: Uri gives its path directly. Any other Uri is queried for the data column, and
        // null comes back when there is no cursor or no row.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private static void copy(InputStream in, File dst) throws IOException {
        try (OutputStream out = new FileOutputStream(dst)) {
            // Copies in 8 KB chunks until read returns -1. FileOutputStream truncates dst first,
            // so an existing file is replaced.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
    }
}
