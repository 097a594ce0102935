package com.ralnevia.android.camera;

import android.content.Context;

import com.ralnevia.android.snap.EditPhotoActivity;
import com.ralnevia.android.util.Logger;

import java.io.File;

/**
 * Takes a finished recording to the editor; a recording that left no file, or an empty one, is
 * dropped.
 */
public class VideoSaver {

    private static final String TAG = VideoSaver.class.getSimpleName();

    public static void saveVideo(Context context, File videoFile, int cameraStartingMode, String cameraFacing) {
        // A null file and a zero-length file are both treated as no recording.
        if (videoFile == null || videoFile.length() == 0) {
            Logger.warn(TAG, "no video recorded");
            if (videoFile != null) {
                // The empty file is removed; the result of delete() is not checked.
                videoFile.delete();
            }
            return;
        }
        EditPhotoActivity.startVideoEdit(context, videoFile, cameraStartingMode, cameraFacing);
    }
}
