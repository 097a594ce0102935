package com.ralnevia.android.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ralnevia.android.R;
import com.ralnevia.android.ScreenUtils;
import com.ralnevia.android.ffmpeg.FfmpegRecorder;
import com.ralnevia.android.widget.PhotoSelectionView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * CameraPreview's helpers: orientation, focus, flash and zoom settings on the open camera, the
 * recorders' rotation, and the controls' layout per camera mode.
 *
 * Zoom is kept across preview restarts: the pinch detector zooms the camera that
 * restorePreviewSettings last attached, and prepareCaptureState detaches it before a picture, a
 * stop or a release, so no pinch reaches a camera that is busy or gone.
 */
public class CameraHelper {

    /** The sign-up camera, which takes the user's first photo of themselves. */
    private static final int MODE_SIGNUP = 5;

    /** Largest first. */
    public static final Comparator<Camera.Size> PICTURE_SIZE_ORDER = new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            return compareAreas(lhs, rhs);
        }
    };

    /** Largest first, and of equal areas the wider first. */
    public static final Comparator<Camera.Size> PREVIEW_SIZE_ORDER = new Comparator<Camera.Size>() {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            int byArea = compareAreas(lhs, rhs);
            // Equal areas put the wider first: 1280x720 and 960x960 are both 921600, and 1280x720
            // comes first.
            return byArea != 0 ? byArea : rhs.width - lhs.width;
        }
    };

    /**
     * These are static: one zoom target and one zoom level shared by every camera in the process.
     */
    private static Camera zoomCamera;
    private static int zoomLevel;

    /**
     * The top bar behind the flash and switch buttons: its height, and on KitKat and later (where
     * the camera draws under the translucent status bar) the status bar above it.
     */
    public static void initControls(Context context, View topBar) {
        // Below KitKat the bar gets no status bar height and no top padding.
        int statusBarHeight = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                ? ScreenUtils.getStatusBarHeight(context) : 0;
        ViewGroup.LayoutParams params = topBar.getLayoutParams();
        params.height = context.getResources().getDimensionPixelSize(R.dimen.preview_top_bar_height) + statusBarHeight;
        topBar.setLayoutParams(params);
        // The top padding equals the status bar height, so the buttons sit below the status bar.
        topBar.setPadding(topBar.getPaddingLeft(), statusBarHeight, topBar.getPaddingRight(), topBar.getPaddingBottom());
    }

    public static boolean shouldStartFront(int cameraStartingMode) {
        // Only the sign-up mode starts front here.
        return cameraStartingMode == MODE_SIGNUP;
    }

    /**
     * The first front-facing camera, the one a mode that starts on the user's face opens; 0 (the
     * back camera) on a device without one.
     */
    public static int getDefaultCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        // CAMERA_FACING_BACK is 0, used here as the camera id.
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public static boolean isFrontCamera(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Turns the preview upright for the screen's rotation (the front camera's preview is
     * mirrored, so its angle is turned back).
     */
    public static void setDisplayOrientation(Activity activity, int cameraId, Camera camera) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = displayDegrees(activity);
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front: orientation 270 with display 90 gives (360 - 0) % 360 = 0. With display 0 it
            // gives 90.
            result = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            // Back: orientation 90 with display 90 gives 0, with display 0 gives 90. The + 360
            // keeps Java's % from going negative.
            result = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(result);
    }

    /**
     * The rotation written into the JPEGs, so a picture comes out as the screen showed it.
     */
    public static void applyCameraRotation(Activity activity, Camera camera, int cameraId) {
        Camera.Parameters params = camera.getParameters();
        params.setRotation(captureRotation(displayDegrees(activity), cameraId));
        camera.setParameters(params);
    }

    /**
     * Continuous focus for pictures on devices with autofocus, else plain autofocus when offered.
     */
    public static void setFocusDefaults(Camera camera, Context context) {
        // Below Ice Cream Sandwich, or without the autofocus feature, the focus mode is left as it
        // is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
                || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS)) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFocusModes();
        if (modes == null) {
            return;
        }
        if (modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } else if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else {
            // With neither mode offered, the parameters are not written back.
            return;
        }
        camera.setParameters(params);
    }

    /**
     * Aims the autofocus at the middle of the frame, where the camera supports focus areas.
     */
    public static void configureAutoFocus(Camera camera) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (params.getMaxNumFocusAreas() > 0) {
            // Focus area coordinates run from -1000 to 1000 across the frame. So this is the
            // middle tenth in each direction, at the highest weight, 1000.
            params.setFocusAreas(Collections.singletonList(new Camera.Area(new Rect(-100, -100, 100, 100), 1000)));
            camera.setParameters(params);
        }
    }

    public static void setVideoStabilization(Camera camera) {
        // Video stabilization parameters exist only from API 15.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        if (params.isVideoStabilizationSupported()) {
            params.setVideoStabilization(true);
            camera.setParameters(params);
        }
    }

    /**
     * After the preview (re)started: the zoom the user had comes back, and pinches zoom this
     * camera.
     */
    public static void restorePreviewSettings(Camera camera) {
        // The camera is attached even without zoom support; onScale then returns false.
        zoomCamera = camera;
        Camera.Parameters params = camera.getParameters();
        if (params.isZoomSupported() && zoomLevel != params.getZoom()) {
            // The level is clamped to this camera's range: 30 on a max of 20 sets 20. The stored
            // level stays 30 for a camera with a larger range.
            params.setZoom(Math.min(zoomLevel, params.getMaxZoom()));
            camera.setParameters(params);
        }
    }

    /**
     * Before a picture, a stop or a release: pinches no longer reach the camera.
     */
    public static void prepareCaptureState() {
        // While detached, onScale returns false and leaves the camera alone.
        zoomCamera = null;
    }

    public static void setFlashMode(Camera camera, FlashMode flashMode) {
        Camera.Parameters params = camera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        // An unsupported mode leaves the flash as it was.
        if (modes != null && modes.contains(flashMode.getParameterValue())) {
            params.setFlashMode(flashMode.getParameterValue());
            camera.setParameters(params);
        }
    }

    /**
     * Moves the camera to the next flash mode it supports after its current one, and returns it;
     * OFF when no camera is open or it has no flash.
     */
    public static FlashMode nextFlashMode(Camera camera) {
        if (camera == null) {
            return FlashMode.OFF;
        }
        List<String> supported = camera.getParameters().getSupportedFlashModes();
        if (supported == null) {
            return FlashMode.OFF;
        }
        String current = camera.getParameters().getFlashMode();
        FlashMode[] modes = FlashMode.values();
        // A current mode not in FlashMode counts as index 0, so the search starts at values()[1].
        int index = 0;
        for (int i = 0; i < modes.length; i++) {
            if (modes[i].getParameterValue().equals(current)) {
                index = i;
            }
        }
        // The last step comes back to the current mode. A camera supporting only that mode stays
        // there, and OFF comes back only when none of the enum's modes is supported.
        for (int step = 1; step <= modes.length; step++) {
            FlashMode next = modes[(index + step) % modes.length];
            if (supported.contains(next.getParameterValue())) {
                setFlashMode(camera, next);
                return next;
            }
        }
        return FlashMode.OFF;
    }

    /**
     * The switch button shows only on a device with more than one camera.
     */
    public static void setupCameraSwitch(View previewView, ImageButton switchButton, int cameraStartingMode) {
        switchButton.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Pinch to zoom: the zoom follows the pinch's scale, within the camera's range.
     */
    public static ScaleGestureDetector createZoomDetector(Context context, Camera camera, int cameraStartingMode) {
        // The camera given here is the target until restorePreviewSettings or prepareCaptureState
        // replaces it.
        zoomCamera = camera;
        return new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (zoomCamera == null) {
                    return false;
                }
                Camera.Parameters params = zoomCamera.getParameters();
                if (!params.isZoomSupported()) {
                    return false;
                }
                int max = params.getMaxZoom();
                // The scale factor is relative to the previous event, so steps add up over one
                // pinch. A factor of 1.1 with max 30 adds round(3.0) = 3; 0.9 takes 3 away.
                int zoom = params.getZoom() + Math.round((detector.getScaleFactor() - 1f) * max);
                // The level is clamped to 0..max and kept for restorePreviewSettings.
                zoomLevel = Math.max(0, Math.min(max, zoom));
                params.setZoom(zoomLevel);
                zoomCamera.setParameters(params);
                return true;
            }
        });
    }

    /**
     * The recording comes out upright for the screen's rotation.
     */
    public static void configureRecorder(Context context, MediaRecorder recorder, int cameraId) {
        recorder.setOrientationHint(captureRotation(displayDegrees(context), cameraId));
    }

    public static void configureFfmpegRecorder(Context context, FfmpegRecorder recorder, int cameraId) {
        recorder.setOrientationHint(captureRotation(displayDegrees(context), cameraId));
    }

    /**
     * The controls give way while recording: hidden when it starts, shown again when it stops.
     */
    public static void setRecording(boolean recording, List<View> controls) {
        for (View control : controls) {
            // INVISIBLE keeps the controls' space, so the layout does not shift while recording.
            control.setVisibility(recording ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * On the main screen (modes 0 and 3) the tab bar's shutter takes pictures, so the controls'
     * own shutter hides; the sign-up camera takes a new photo only, so its gallery button hides.
     */
    public static void layoutForCameraMode(Context context, RelativeLayout cameraControls,
                                           PhotoSelectionView photoSelectionView, int cameraStartingMode) {
        boolean mainScreen = cameraStartingMode == 0 || cameraStartingMode == 3;
        cameraControls.findViewById(R.id.shutter).setVisibility(mainScreen ? View.GONE : View.VISIBLE);
        photoSelectionView.setVisibility(cameraStartingMode == MODE_SIGNUP ? View.GONE : View.VISIBLE);
    }

    public static void hideViews(View... views) {
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    private static int compareAreas(Camera.Size lhs, Camera.Size rhs) {
        // The product is taken as long so large sizes cannot overflow int.
        long lhsArea = (long) lhs.width * lhs.height;
        long rhsArea = (long) rhs.width * rhs.height;
        // Larger areas sort first, giving descending order.
        return lhsArea > rhsArea ? -1 : lhsArea < rhsArea ? 1 : 0;
    }

    private static int displayDegrees(Context context) {
        WindowManager windowManager = context instanceof Activity
                ? ((Activity) context).getWindowManager()
                : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            // ROTATION_0 and any unknown value count as 0.
            default:
                return 0;
        }
    }

    private static int captureRotation(int displayDegrees, int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // The device turns the other way from the display: a display at 90 is a device at 270.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front: orientation 270 with display 90 gives 0.
            return (info.orientation + displayDegrees) % 360;
        }
        // Back: orientation 90 with display 90 gives 0; with display 270 it gives 180.
        return (info.orientation - displayDegrees + 360) % 360;
    }
}
