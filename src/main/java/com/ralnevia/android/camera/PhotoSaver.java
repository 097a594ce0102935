package com.ralnevia.android.camera;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;

import com.ralnevia.android.snap.EditPhotoActivity;
import com.ralnevia.android.util.FileUtils;
import com.ralnevia.android.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a picture to the editor: the camera's JPEG written to a file of the app, or a picture an
 * intent brought in copied to one, then EditPhotoActivity opens on it. The channel handed on is
 * the camera facing, which the post carries as its camera.
 */
public class PhotoSaver {

    private static final String TAG = PhotoSaver.class.getSimpleName();

    public static Camera.PictureCallback createPictureCallback(final Context context, final int cameraStartingMode,
                                                               final String cameraFacing) {
        return new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The false argument is passed through to FileUtils as is.
                File file = FileUtils.createImageFile(context, false);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    // If the write fails, the editor is not opened and the taken picture goes
                    // nowhere.
                    Logger.warn(TAG, "cannot write picture: " + e.getMessage());
                    return;
                }
                // This runs on whatever thread the camera delivers the picture callback on.
                EditPhotoActivity.startPhotoEdit(context, file, cameraStartingMode, cameraFacing);
            }
        };
    }

    /**
     * A picture (or, with isVideo, a video) that came in with the intent, as its data or its
     * EXTRA_STREAM, goes to the editor from the main camera; an intent without one is left alone.
     */
    public static void handle(Context context, Intent intent, boolean isVideo) {
        // The intent's data wins over EXTRA_STREAM when both are present.
        Uri uri = intent.getData() != null ? intent.getData() : (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            return;
        }
        // The content is copied into a file of the app first; a failed copy (null) opens nothing.
        File file = FileUtils.copyToLocalFile(context, uri);
        if (file == null) {
            return;
        }
        if (isVideo) {
            // 0 and "none" stand for the main camera's starting mode and no facing, since nothing
            // here came from a camera.
            EditPhotoActivity.startVideoEdit(context, file, 0, "none");
        } else {
            EditPhotoActivity.startPhotoEdit(context, file, 0, "none");
        }
    }
}
