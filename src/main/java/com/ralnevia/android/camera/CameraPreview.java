/*
 * Shows a live camera preview on a SurfaceView, with a control overlay for flash, camera
 * switching, photo selection and the shutter, using the legacy android.hardware.Camera API. The
 * camera opens when the preview surface is created and is released when it is destroyed. Shutter
 * clicks and callbacks from the shared CameraCallbacks instance lead to a JPEG capture or to video
 * recording. Recording follows one of two paths, chosen in openCamera through fpsRangeSet: preview
 * frames fed to an FfmpegRecorder, or a MediaRecorder that borrows the unlocked camera. The
 * camera, recording flag, videoFile and recorder fields are shared by all of these paths.
 */
package com.ralnevia.android.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ralnevia.android.CameraCallbacks;
import com.ralnevia.android.R;
import com.ralnevia.android.hardware.CameraFactory;
import com.ralnevia.android.ffmpeg.FfmpegRecorder;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.snap.SelectPhotoActivity;
import com.ralnevia.android.storage.CacheDirs;
import com.ralnevia.android.widget.PhotoSelectionView;
import com.ralnevia.android.widget.ShutterView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as its own surface, click and record listener; setupControls registers it with the shared
 * CameraCallbacks instance and onDestroy unregisters it.
 */
public class CameraPreview extends FrameLayout implements SurfaceHolder.Callback, View.OnClickListener, CameraCallbacks.RecordCallback, CameraControls {

    private static final String TAG = CameraPreview.class.getSimpleName();
    
    private Camera camera;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private int screenWidth;
    private int screenHeight;
    private ShutterView shutterView;
    /**
     * Set by surfaceDestroyed so the next openCamera call reopens the camera, and cleared at the
     * end of a successful openCamera; releaseCamera nulls the camera but leaves this flag alone.
     */
    protected boolean released = false;
    /**
     * The one instance returned by getInstance; both the shutter view and this view register with
     * it.
     */
    private CameraCallbacks shutterController = CameraCallbacks.getInstance();
    /**
     * Starts at the back camera, then is replaced by the stored id in setupControls and by
     * switchCamera.
     */
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private ScaleGestureDetector scaleGestureDetector;
    private int cameraStartingMode;
    /**
     * Restored from the stored index in setupControls and saved by ordinal whenever the flash
     * button cycles it.
     */
    private FlashMode flashMode;
    /**
     * Stays "none" until openCamera sets it; it is handed to PhotoSaver and VideoSaver so saved
     * media records which camera was used.
     */
    private String cameraFacing = "none";
    private ImageButton flashButton;
    private ImageButton switchCameraButton;
    private PhotoSelectionView photoSelectionView;
    /**
     * loadSupportedSizes fills these sorted copies; a list the camera does not report keeps its
     * previous value, which may be null.
     */
    private List<Camera.Size> pictureSizes;
    private List<Camera.Size> videoSizes;
    private List<Camera.Size> previewSizes;
    /**
     * Each recording start creates a new file here, and the saver reads it after the recording
     * stops.
     */
    private File videoFile;
    private MediaRecorder mediaRecorder;
    /**
     * Holds the ringer mode saved by setMuteState(true) so that setMuteState(false) can restore
     * it.
     */
    private int ringerMode;
    private SparseIntArray zoomLevels = new SparseIntArray();
    private PreferenceStore settings;
    /**
     * Set by disableControls; while true, takePicture does nothing.
     */
    private boolean controlsDisabled;
    /**
     * Guards both recording paths against a double start and tells stopRecording whether there is
     * anything to stop.
     */
    private boolean recording = false;
    /**
     * Preview dimensions captured in openCamera; they become the frame size of the FfmpegRecorder.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * True only when the camera accepted a fixed preview fps range; it selects the ffmpeg
     * recording path and enables video stabilization.
     */
    private boolean fpsRangeSet = false;
    private FfmpegRecorder ffmpegRecorder;

    public CameraPreview(Context context, int cameraStartingMode) {
        super(context);

        initView(context, null, 0, cameraStartingMode);
    }

    /**
     * At this point the cameraStartingMode field still holds its default 0, and that 0 is what
     * initView receives.
     */
    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context, attrs, defStyleAttr, cameraStartingMode);
    }

    /**
     * Adds the SurfaceView before the control overlay, so the controls are drawn above the
     * preview, then registers for surface events; the surfaceCreated callback is what opens the
     * camera.
     */
    private void initView(Context context, AttributeSet attrs, int defStyle, int cameraStartingMode) {
        this.cameraStartingMode = cameraStartingMode;
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // Without a permanent menu key the height comes from the width: a 1080-pixel-wide screen
        // gives 1080 * 16 / 9 = 1920.
        if (ViewConfigurationCompat.hasPermanentMenuKey(ViewConfiguration.get(context))) {
            // devices with a permanent menu key use the full display height
            this.screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        } else {
            // 16:9
            this.screenHeight = (int) (screenWidth * (double) (16f / 9f));
        }

        this.surfaceView = new SurfaceView(context);
        this.addView(surfaceView);

        setupControls(context);

        // create preview holder and attach it to the camera
        surfaceHolder = surfaceView.getHolder();
        // From here on, surface creation drives openCamera and surface destruction releases the
        // camera.
        surfaceHolder.addCallback(this);
        
        // deprecated setting from Android 3.0+
        // required on Android versions < 3.0
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * settings.load must run before getCameraId is read. A starting mode that asks for the front
     * camera then overrides the stored id.
     */
    private void setupControls(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.camera_controls, null);
        flashButton = (ImageButton) view.findViewById(R.id.flash_button);
        switchCameraButton = (ImageButton) view.findViewById(R.id.switch_camera_button);
        photoSelectionView = (PhotoSelectionView) view.findViewById(R.id.photo_select_button);
        shutterView = (ShutterView) view.findViewById(R.id.shutter);
        View others = view.findViewById(R.id.others);
        CameraHelper.initControls(context, others);
        flashButton.setOnClickListener(this);
        switchCameraButton.setOnClickListener(this);
        shutterView.setOnClickListener(this);
        shutterController.register(shutterView);
        shutterController.register(this);
        settings = PreferenceStore.getInstance(context.getApplicationContext());
        settings.load();
        // If the stored id is not numeric, the exception is printed and cameraId keeps its current
        // value, which is the back camera by default.
        try {
            cameraId = Integer.parseInt(settings.getCameraId());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        if (CameraHelper.shouldStartFront(cameraStartingMode)) {
            cameraId = CameraHelper.getDefaultCameraId();
            settings.setUseDefaultCamera(true);
        }
        flashMode = FlashMode.fromIndex(settings.getFlashModeIndex());
        addView(view);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.log(TAG, "surface created");
        openCamera();
    }

    /**
     * Restarts the preview on the changed surface; when no camera is open yet there is nothing to
     * restart.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (holder.getSurface() == null || camera == null){
          // preview surface does not exist
          return;
        }

        // stop preview before making changes
        try {
            // Even if stopping or attaching the preview throws, the exception is printed and
            // startPreview below still runs.
            camera.stopPreview();
            camera.setPreviewDisplay(surfaceHolder);
        } catch (Exception e){
            e.printStackTrace();
        }

        // start preview with new settings
        camera.startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releasing here and setting released lets the next surfaceCreated reopen the camera
        // through openCamera.
        if (camera != null) {
            camera.release();
            camera = null;
            released = true;
        }
    }

    /**
     * Copies each supported size list and sorts it with a comparator from CameraHelper. Video
     * sizes are read only on API 11 and above. A RuntimeException partway through leaves later
     * lists unloaded.
     */
    private void loadSupportedSizes() {
        if (camera != null) {
            try {
                if (camera.getParameters().getSupportedPictureSizes() != null) {
                    pictureSizes = new ArrayList<>(camera.getParameters().getSupportedPictureSizes());
                    Collections.sort(pictureSizes, CameraHelper.PICTURE_SIZE_ORDER);
                }
                if (camera.getParameters().getSupportedPreviewSizes() != null) {
                    previewSizes = new ArrayList<>(camera.getParameters().getSupportedPreviewSizes());
                    Collections.sort(previewSizes, CameraHelper.PREVIEW_SIZE_ORDER);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB &&
                        camera.getParameters().getSupportedVideoSizes() != null) {
                    videoSizes = new ArrayList<>(camera.getParameters().getSupportedVideoSizes());
                    Collections.sort(videoSizes, CameraHelper.PICTURE_SIZE_ORDER);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    public void openCamera() {
        // surfaceDestroyed releases the camera, clears the reference and sets released, so this
        // check reopens it as well as opening the first time.
        if (camera == null || released) {
            // When create returns null, the whole setup below is skipped and released keeps its
            // value.
            camera = CameraFactory.create(getContext(), cameraId);
            if (camera != null) {
                loadSupportedSizes();
                CameraHelper.setDisplayOrientation((Activity) getContext(), cameraId, camera);
                CameraHelper.applyCameraRotation((Activity) getContext(), camera, cameraId);
                CameraHelper.setFocusDefaults(camera, getContext());
                if (CameraHelper.isFrontCamera(cameraId)) {
                    cameraFacing = "front"; // front facing camera
                } else {
                    cameraFacing = "back"; // back facing camera
                }

                // For a range of [15000, 30000], getPreviewFps returns 28000 and the preview is
                // pinned to 28000..28000. If the camera rejects this, fpsRangeSet goes back to
                // false and the older fixed frame rate of 28 is tried instead.
                final int fps = getPreviewFps();
                if (fps != 0) {
                    fpsRangeSet = true;

                    // The range read here is only logged, to show the camera's setting before the
                    // change.
                    final int[] range = new int[2];
                    Camera.Parameters params = camera.getParameters();

                    params.getPreviewFpsRange(range);

                    Logger.log(TAG, "saved preview fps range " + Arrays.toString(range));
                    Logger.log(TAG, "set camera fps " + fps);

                    // fall back to a fixed preview frame rate if the fps range is rejected
                    params.setPreviewFpsRange(fps, fps);
                    try {
                        camera.setParameters(params);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                        fpsRangeSet = false;
                        // Parameters are fetched again so the rejected fps range is not sent a
                        // second time along with the frame rate.
                        params = camera.getParameters();
                        params.setPreviewFrameRate(28);
                        try {
                            camera.setParameters(params);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }

                CameraHelper.configureAutoFocus(camera);

                // Stabilization is applied only when the fixed fps range was accepted.
                if (fpsRangeSet) {
                    CameraHelper.setVideoStabilization(camera);
                }

                // These values are read before recording begins; the ffmpeg path uses them as the
                // frame size of each preview buffer.
                previewWidth = camera.getParameters().getPreviewSize().width;
                previewHeight = camera.getParameters().getPreviewSize().height;
                // Fresh parameters are taken so the earlier fps and focus changes are not
                // overwritten by a stale copy.
                Camera.Parameters params = camera.getParameters();
                params.setPictureFormat(ImageFormat.JPEG);
                camera.setParameters(params);
                try {
                    // The display must be attached before startPreview; on IOException the preview
                    // is started anyway.
                    camera.setPreviewDisplay(surfaceHolder);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                camera.startPreview();
                CameraHelper.restorePreviewSettings(camera);
                CameraHelper.setFlashMode(camera, flashMode);
                // The switch button and zoom detector are rebuilt on every open, so zoom gestures
                // always act on the camera that is currently open.
                CameraHelper.setupCameraSwitch(this, switchCameraButton, cameraStartingMode);
                scaleGestureDetector = CameraHelper.createZoomDetector(getContext(), camera, cameraStartingMode);
                released = false;
            }
        }
    }

    /**
     * Removes the surface callback before releasing the camera, so surface events no longer reopen
     * it; switchCamera adds the callback back. Any exception is printed and swallowed, and if one
     * is thrown before the last line the camera reference stays set.
     */
    public void releaseCamera() {
        try {
            if (camera != null) {
                CameraHelper.prepareCaptureState();
                camera.setPreviewCallback(null);
                surfaceHolder.removeCallback(this);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The zoom detector sees every touch; the event counts as handled if either the detector or
     * the superclass handled it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (scaleGestureDetector != null) {
            handled = scaleGestureDetector.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev) || handled;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.flash_button:
                // The new mode is stored by its ordinal, which FlashMode.fromIndex reads back in
                // setupControls.
                flashMode = CameraHelper.nextFlashMode(camera);
                settings.setFlashModeIndex(flashMode.ordinal());
                break;
            case R.id.switch_camera_button:
                switchCamera();
                break;
            case R.id.photo_select_button:
                SelectPhotoActivity.start(getContext(), cameraStartingMode);
                break;
            case R.id.shutter:
                Logger.log(TAG, "take picture");
                takePicture();
                break;
        }
    }

    /**
     * Does nothing without an open camera or after disableControls. Only the JPEG callback is
     * supplied, and PhotoSaver builds it from the current mode and facing.
     */
    private void takePicture() {
        if (camera != null && !controlsDisabled) {
            CameraHelper.prepareCaptureState();

            // JPEG picture
            camera.takePicture(null, null, PhotoSaver.createPictureCallback(getContext(), cameraStartingMode, cameraFacing));
        }
    }

    /**
     * MediaRecorder path. If stop throws, which happens when no data was captured, the file is not
     * saved. In every case the recorder is released, the camera is locked again, sound is unmuted
     * and the recording flag is cleared.
     */
    @SuppressLint("InlinedApi")
    private void stopRecording() {
        if (recording && mediaRecorder != null) {
            // stop recording and release camera
            boolean stopped = true;
            try {
                mediaRecorder.stop();  // stop the recording
            } catch (RuntimeException e) {
                // no data was captured
                e.printStackTrace();
                stopped = false;
            }
            releaseRecorder(); // release the MediaRecorder object
            if (camera != null) {
                camera.lock();         // take camera access back from MediaRecorder
            }

            setMuteState(false);
            recording = false;

            if (stopped) {
                VideoSaver.saveVideo(getContext(), videoFile, cameraStartingMode, cameraFacing);
            }
        }
    }

    /**
     * All recorder setup happens in prepareRecorder. Audio is muted before start, and listeners
     * are told only after start has been called.
     */
    private void startRecording() {
        if (!recording) {
            // Initialize video camera
            if (prepareRecorder()) {
                setMuteState(true);
                mediaRecorder.start();
                shutterController.notifyRecordStart();
                recording = true;
            } else {
                if (mediaRecorder != null) {
                    // release the MediaRecorder object
                    mediaRecorder.release();
                }
            }
        }
    }

    /**
     * Picks the first camera whose facing differs from the current one, releases the current
     * camera, stores the new id and opens it. If no camera faces the other way, nothing changes.
     * The surface callback removed by releaseCamera is added back.
     */
    private void switchCamera() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.CameraInfo preInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, preInfo);
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing != preInfo.facing) {
                releaseCamera();
                cameraId = i;
                settings.setCameraId(String.valueOf(cameraId));
                openCamera();
                surfaceHolder.addCallback(this);
                break;
            }
        }
    }

    /**
     * Returns the fps to request, in the Camera API's units of fps times 1000, or 0 when none is
     * chosen. A camera with a single supported range is held to it: for [15000, 30000] the 28000
     * target fits and is returned; for [7000, 24000] its upper bound 24000 is returned. Otherwise
     * the first range holding 28000 wins, and 0 means no fps change in openCamera.
     */
    private int getPreviewFps() {
        int pair = 0;
        if (camera != null) {
            final List<int[]> supportedFpsRanges = camera.getParameters().getSupportedPreviewFpsRange();
            final int desiredFps = 28000; // 28 fps
            // A null list skips both branches, so the result is 0 and openCamera leaves the fps
            // alone.
            if (supportedFpsRanges != null && supportedFpsRanges.size() == 1) {
                if (desiredFps >= supportedFpsRanges.get(0)[0] &&
                        desiredFps <= supportedFpsRanges.get(0)[1]) {
                    pair = desiredFps;
                } else {
                    pair = supportedFpsRanges.get(0)[1];
                }
            } else {
                if (supportedFpsRanges != null) {
                    // With ranges [15000, 15000] and [15000, 30000], the first fails and the
                    // second holds 28000; if no range holds it, pair stays 0.
                    for (int[] range : supportedFpsRanges) {
                        Logger.log(TAG, "fps range " + Arrays.toString(range));
                        if (desiredFps >= range[0] && desiredFps <= range[1]) {
                            pair = desiredFps;
                            break;
                        }
                    }
                }
            }
        }
        return pair;
    }

    /**
     * Picks the video size whose aspect ratio is closest to 16:9. 1920x1080 has a delta of about
     * 0, while 640x480 has 1.333 - 1.778 = 0.444. Because the test is <=, a later entry in the
     * sorted list wins a tie. Returns null when there are no video sizes.
     */
    private Camera.Size getSuggestedVideoSize() {
        double deltaMin = Double.MAX_VALUE;
        Camera.Size actualSize = null;
        if (videoSizes != null && videoSizes.size() > 0) {
            // Use 16:9 ratio for recording video
            for (Camera.Size size : videoSizes) {
                double delta = Math.abs((double) size.width / size.height - (16f / 9f));
                if (delta <= deltaMin) {
                    deltaMin = delta;
                    actualSize = size;
                }
            }
        }
        // Return actual size from predefined camera size list
        return actualSize;
    }

    /**
     * The camera must be unlocked before setCamera. Sources are set before the output format, and
     * the format before the encoders, as the MediaRecorder state machine requires. On a failed
     * prepare the recorder is released, which locks the camera again, and false is returned.
     */
    private boolean prepareRecorder() {
        mediaRecorder = new MediaRecorder();
        // Step 1: Unlock and set camera to MediaRecorder
        final int[] range = new int[2];
        camera.getParameters().getPreviewFpsRange(range);
        camera.unlock();
        mediaRecorder.setCamera(camera);

        // Step 2: Set sources
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Step 3: Set a CamcorderProfile (API Level <= 10) or output format/video encoder/audio encoder (API Level > 10)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            // On these API levels the profile supplies format, encoders and size, so size
            // selection and configureRecorder are skipped.
            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
        } else {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mediaRecorder.setAudioEncodingBitRate(128000);
            final Camera.Size size = getSuggestedVideoSize();
            // When no video sizes are known, neither the video size nor the video bitrate is set
            // here.
            if (size != null) {
                Logger.log(TAG, "set video size " + size.width + " " + size.height);
                // The bitrate scales with pixel count: 1920x1080 gives 3.36 * 2073600 = 6967296
                // bits per second, and 1280x720 gives 3096576.
                mediaRecorder.setVideoEncodingBitRate((int) (3.3600000000000003 * size.width * size.height));
                mediaRecorder.setVideoSize(size.width, size.height);
            }
            CameraHelper.configureRecorder(getContext(), mediaRecorder, cameraId);
        }

        // Step 4: Set output file
        videoFile = CacheDirs.createVideoFile(getContext());
        // Each recording gets a new cache file, which stopRecording later hands to VideoSaver.
        mediaRecorder.setOutputFile(videoFile.getAbsolutePath());


        // Step 5: Set the preview output
        mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());


        // Step 6: Prepare configured MediaRecorder
        try {
            mediaRecorder.prepare();
            return true;
        } catch (IllegalStateException e) {
            Logger.log(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        } catch (IOException e) {
            Logger.log(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        }
    }

    /**
     * Resets, then releases, clears the field and locks the camera again for preview use; a second
     * call finds the field null and does nothing.
     */
    public void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();   // clear recorder configuration
            mediaRecorder.release(); // release the recorder object
            mediaRecorder = null;
            if (camera != null) {
                camera.lock();           // lock camera for later use
            }
        }
    }

    /**
     * Muting saves the current ringer mode before silencing it, and unmuting restores that saved
     * value, so a mute call must come before the matching unmute. The same mute flag is applied to
     * all seven listed streams.
     */
    @SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
    private void setMuteState(boolean mute) {
        AudioManager audioManager =
                (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int[] streams = {AudioManager.STREAM_ALARM, AudioManager.STREAM_DTMF,
                AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION,
                AudioManager.STREAM_RING, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_VOICE_CALL};
        if (mute) {
            ringerMode = audioManager.getRingerMode();
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            Logger.log(TAG, "save ringer mode " + ringerMode);
        } else {
            Logger.log(TAG, "set ringer mode " + ringerMode);
            audioManager.setRingerMode(ringerMode);
        }
        for (int stream : streams) {
            audioManager.setStreamMute(stream, mute);
        }
    }

    /**
     * The path depends on fpsRangeSet from openCamera: ffmpeg when a fixed fps range was accepted,
     * MediaRecorder otherwise. The three side controls are toggled for recording either way.
     */
    @Override
    public void onRecordStart() {
        if (fpsRangeSet) {
            startFfmpegRecording();
        } else {
            startRecording();
        }
        CameraHelper.setRecording(true, Arrays.<View>asList(flashButton, switchCameraButton, photoSelectionView));
    }

    /**
     * Stops whichever recorder path onRecordStart chose, using the same flag, then restores the
     * side controls.
     */
    @Override
    public void onRecordStop(boolean shouldSendRemark) {
        if (fpsRangeSet) {
            stopFfmpegRecording();
        } else {
            stopRecording();
        }
        CameraHelper.setRecording(false, Arrays.<View>asList(flashButton, switchCameraButton, photoSelectionView));
    }

    @Override
    public void onTakePictureRequested() {
        takePicture();
    }

    /**
     * Stores the mode; the value 3 also notifies the shared controller. The control layout is
     * rebuilt for the new mode.
     */
    @Override
    public void setCameraStartingMode(int cameraStartingMode) {
        this.cameraStartingMode = cameraStartingMode;
        if (cameraStartingMode == 3) {
            shutterController.onCameraModeSelected();
        }
        RelativeLayout cameraControls = (RelativeLayout) findViewById(R.id.camera_controls);
        CameraHelper.layoutForCameraMode(getContext(), cameraControls, photoSelectionView, cameraStartingMode);
    }

    @Override
    public View getPreviewView() {
        return this;
    }

    /**
     * Unregisters first so no further callbacks arrive. The recorder is released before the
     * camera, because releasing the recorder locks the camera.
     */
    @Override
    public void onDestroy() {
        shutterController.unregister(this);
        releaseRecorder();
        releaseCamera();
    }

    /**
     * Reattaches the surface and restarts the preview on the open camera; without a camera,
     * openCamera does the full setup.
     */
    @Override
    public void resumePreview() {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
                camera.startPreview();
            } catch (IOException e) {
                e.printStackTrace();
            }
            CameraHelper.restorePreviewSettings(camera);
        } else {
            // settings are restored in this method
            openCamera();
        }
    }

    /**
     * Halts the preview and removes any frame callback but keeps the camera open, unlike
     * releaseCamera.
     */
    @Override
    public void stopPreview() {
        if (camera != null) {
            CameraHelper.prepareCaptureState();
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    /**
     * Hides the flash and switch buttons and blocks takePicture through the flag.
     */
    @Override
    public void disableControls() {
        CameraHelper.hideViews(flashButton, switchCameraButton);
        controlsDisabled = true;
    }

    /**
     * Frames come from the preview callback at the preview size captured in openCamera. The
     * recording hint is set only on API 14 and above. The recording flag is set before the
     * recorder starts.
     */
    private void startFfmpegRecording() {
        if (camera != null && !recording) {
            ffmpegRecorder = new FfmpegRecorder();
            ffmpegRecorder.setSize(previewWidth, previewHeight);
            videoFile = CacheDirs.createVideoFile(getContext());
            ffmpegRecorder.setOutputFile(videoFile);
            CameraHelper.configureFfmpegRecorder(getContext(), ffmpegRecorder, cameraId);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                final Camera.Parameters params = camera.getParameters();
                params.setRecordingHint(true);
                camera.setParameters(params);
            }
            camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // This null check skips frames that still arrive after the stop callback has
                    // cleared the recorder.
                    if (ffmpegRecorder != null) {
                        // Each frame is copied into a newly allocated direct buffer of the frame's
                        // length.
                        ffmpegRecorder.writeFrame(ByteBuffer.allocateDirect(data.length).put(data));
                    }
                }
            });
            shutterController.notifyRecordStart();
            recording = true;
            ffmpegRecorder.start();
        }
    }

    /**
     * The flag clears at once, but cleanup waits for the recorder's stop callback: that callback
     * detaches the preview callback, releases and clears the recorder, then saves the file.
     */
    private void stopFfmpegRecording() {
        recording = false;
        ffmpegRecorder.setStopCallback(new FfmpegRecorder.StopCallback() {
            @Override
            public void onStop() {
                if (camera != null) {
                    camera.setPreviewCallback(null);
                }
                ffmpegRecorder.release();
                ffmpegRecorder = null;
                VideoSaver.saveVideo(getContext(), videoFile, cameraStartingMode, cameraFacing);
            }
        });
    }
}
