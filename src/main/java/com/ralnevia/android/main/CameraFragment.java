package com.ralnevia.android.main;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnevia.android.camera.CameraControls;
import com.ralnevia.android.camera.CameraPreview;

/**
 * The camera page: a CameraPreview in the given starting mode (0 on the main screen, 5 for the
 * sign-up photo, and the modes of the other screens that host it). The preview is attached only
 * while the page is the one the user sees (a pager keeps this fragment alive off screen): taking
 * it off stops the preview and, with its surface, releases the camera; putting it back reopens
 * the camera. The camera and microphone permissions are asked for when the page shows.
 */
public class CameraFragment extends Fragment {

    private static final String ARG_CAMERA_STARTING_MODE = "camera_starting_mode";
    /**
     * The code onRequestPermissionsResult matches the result against.
     */
    private static final int REQUEST_CAMERA_PERMISSIONS = 7;

    private CameraControls cameraControls;
    private FrameLayout frame;

    public static CameraFragment newInstance(int cameraStartingMode) {
        CameraFragment fragment = new CameraFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CAMERA_STARTING_MODE, cameraStartingMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment has to be made through newInstance; without arguments, getArguments() is
        // null.
        int cameraStartingMode = getArguments().getInt(ARG_CAMERA_STARTING_MODE);
        frame = new FrameLayout(getActivity());
        cameraControls = new CameraPreview(getActivity(), cameraStartingMode);
        cameraControls.setCameraStartingMode(cameraStartingMode);
        // setUserVisibleHint can come before the view exists, when frame is still null, so
        // visibility is applied here as well.
        showPreview(getUserVisibleHint());
        return frame;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        showPreview(isVisibleToUser);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The reference is cleared with frame, so later visibility changes return early in
        // showPreview.
        cameraControls.onDestroy();
        cameraControls = null;
        frame = null;
    }

    /**
     * True while the preview is on screen.
     */
    public boolean isCameraActive() {
        // Resumed alone is not enough; the preview also has to be attached to the frame.
        return isResumed() && cameraControls != null && cameraControls.getPreviewView().getParent() != null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result, CAMERA (first in the request), decides. Nothing reopens if the
        // preview has been taken off in the meantime.
        if (requestCode == REQUEST_CAMERA_PERMISSIONS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && cameraControls != null && cameraControls.getPreviewView().getParent() != null) {
            // The surface came up without a camera; open it now.
            cameraControls.resumePreview();
        }
    }

    private void showPreview(boolean show) {
        if (frame == null) {
            return;
        }
        View preview = cameraControls.getPreviewView();
        // The parent checks make repeated calls with the same value do nothing.
        if (show && preview.getParent() == null) {
            frame.addView(preview);
            // Only the camera permission is checked, but both permissions are requested together.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                        REQUEST_CAMERA_PERMISSIONS);
            }
        } else if (!show && preview.getParent() != null) {
            // The preview is stopped before its view leaves the frame and its surface goes away.
            cameraControls.stopPreview();
            frame.removeView(preview);
        }
    }
}
