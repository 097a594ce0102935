package com.ralnevia.android.camera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The camera's settings, kept in their own SharedPreferences: the camera the user last switched
 * to (as a String id) and the flash mode index. A session that started on the mode's default
 * camera marks that, and the next load then starts on the default camera again instead of the
 * saved one, until the user switches cameras.
 */
public class PreferenceStore {

    private static final String PREFS_NAME = "camera_preferences";
    private static final String KEY_CAMERA_ID = "camera_id";
    private static final String KEY_USE_DEFAULT_CAMERA = "use_default_camera";
    private static final String KEY_FLASH_MODE = "flash_mode";

    private static PreferenceStore instance;

    private final SharedPreferences preferences;
    private String cameraId;
    private int flashModeIndex;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton never holds on to an
            // Activity.
            instance = new PreferenceStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reads the saved values; an empty camera id means the default camera.
     */
    public void load() {
        // While the default-camera mark is set, the saved id is ignored and "" is returned.
        cameraId = preferences.getBoolean(KEY_USE_DEFAULT_CAMERA, false)
                ? "" : preferences.getString(KEY_CAMERA_ID, "");
        // Falls back to OFF's ordinal when nothing is saved yet.
        flashModeIndex = preferences.getInt(KEY_FLASH_MODE, FlashMode.OFF.ordinal());
    }

    /**
     * Null until load() or setCameraId() has run.
     */
    public String getCameraId() {
        return cameraId;
    }

    /**
     * The user's own choice: saved, and it ends the default-camera mark.
     */
    public void setCameraId(String cameraId) {
        this.cameraId = cameraId;
        // The in-memory value changes before the write, which apply() finishes later, so getters
        // see the new id at once.
        preferences.edit()
                .putString(KEY_CAMERA_ID, cameraId)
                .putBoolean(KEY_USE_DEFAULT_CAMERA, false)
                .apply();
    }

    public void setUseDefaultCamera(boolean useDefaultCamera) {
        // Only the stored flag changes; the cameraId already loaded stays until the next load().
        preferences.edit().putBoolean(KEY_USE_DEFAULT_CAMERA, useDefaultCamera).apply();
    }

    public int getFlashModeIndex() {
        return flashModeIndex;
    }

    public void setFlashModeIndex(int flashModeIndex) {
        this.flashModeIndex = flashModeIndex;
        preferences.edit().putInt(KEY_FLASH_MODE, flashModeIndex).apply();
    }
}
