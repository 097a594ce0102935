package com.ralnevia.android;

import android.graphics.Bitmap;

import java.util.HashMap;

public class BitmapMemoryCache {

    private static final HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    public static void putBitmap(String memUri, Bitmap bitmap) {
        // A null key or bitmap is dropped without error, and a repeated key replaces the earlier
        // bitmap.
        if (memUri != null && bitmap != null) {
            if (memUri.startsWith("mem://")) {
                bitmapCache.put(memUri, bitmap);
            } else {
                bitmapCache.put("mem://" + memUri, bitmap);
            }
        }
    }

    public static Bitmap getBitmap(String memUri) {
        if (memUri.startsWith("mem://")) {
            return bitmapCache.get(memUri);
        } else {
            return bitmapCache.get("mem://" + memUri);
        }
    }
}
