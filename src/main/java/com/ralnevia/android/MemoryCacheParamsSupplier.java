package com.ralnevia.android;

import android.app.ActivityManager;

import com.facebook.imagepipeline.cache.DefaultBitmapMemoryCacheParamsSupplier;

/**
 * The bitmap memory-cache parameters the app hands Fresco: sized from the device's memory class
 * through the ActivityManager.
 */
public class MemoryCacheParamsSupplier extends DefaultBitmapMemoryCacheParamsSupplier {

    public MemoryCacheParamsSupplier(ActivityManager activityManager) {
        // Adds nothing: Fresco's default parameters, worked out from the ActivityManager, are used
        // as they are.
        super(activityManager);
    }
}
