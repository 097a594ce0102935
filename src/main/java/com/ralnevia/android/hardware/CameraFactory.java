package com.ralnevia.android.hardware;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.support.v4.content.ContextCompat;

import com.ralnevia.android.util.Logger;

/**
 * Opens a camera by id.
 */
public class CameraFactory {

    private static final String TAG = CameraFactory.class.getSimpleName();

    /**
     * The opened camera, or null without the camera permission or when the camera is missing or
     * in use.
     */
    public static Camera create(Context context, int cameraId) {
        // Checked first so that a missing permission is reported as such, apart from the cases
        // where opening fails.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Logger.warn(TAG, "no camera permission");
            return null;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is missing or in use; that
            // case also ends in null.
            return Camera.open(cameraId);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "cannot open camera " + cameraId + ": " + e.getMessage());
            return null;
        }
    }
}
