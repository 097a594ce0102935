package com.ralnevia.android.camera;

import android.hardware.Camera;

/**
 * The flash settings the flash button cycles through; kept in PreferenceStore by ordinal.
 */
public enum FlashMode {
    OFF(Camera.Parameters.FLASH_MODE_OFF),
    ON(Camera.Parameters.FLASH_MODE_ON),
    AUTO(Camera.Parameters.FLASH_MODE_AUTO);

    private final String parameterValue;

    FlashMode(String parameterValue) {
        this.parameterValue = parameterValue;
    }

    /**
     * The value Camera.Parameters.setFlashMode takes.
     */
    public String getParameterValue() {
        return parameterValue;
    }

    /**
     * The mode saved under this ordinal; OFF for an index out of range.
     */
    public static FlashMode fromIndex(int index) {
        FlashMode[] modes = values();
        // Any index outside the enum falls back to OFF: with three modes, -1 or 3 gives OFF. Saved
        // values are ordinals, so reordering the constants changes what a stored index means.
        return index >= 0 && index < modes.length ? modes[index] : OFF;
    }
}
