package com.ralnevia.android.util;

/**
 * Generic callback interface for task.
 */
public interface TaskCallback {
    /**
     * Called when the task begins.
     */
    void onStart();

    /**
     * Called when the task ends.
     */
    void onStop();
}
