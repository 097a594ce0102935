package com.ralnevia.android.camera;

import android.view.View;

/**
 * What the hosting fragment drives on a camera view: its mode, its view, the preview's pause and
 * resume, and the end of the camera.
 */
public interface CameraControls {

    /**
     * The mode numbers are those the implementations check, as CameraFMPreview does for its front
     * and back pages.
     */
    void setCameraStartingMode(int cameraStartingMode);

    View getPreviewView();

    void onDestroy();

    void resumePreview();

    void stopPreview();

    void disableControls();
}
