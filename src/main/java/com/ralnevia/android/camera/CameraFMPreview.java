package com.ralnevia.android.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralnevia.android.CameraCallbacks;
import com.ralnevia.android.ffmpeg.FfmpegRecorder;
import com.ralnevia.android.hardware.CameraFactory;
import com.ralnevia.android.storage.CacheDirs;
import com.ralnevia.android.util.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The round "face message" camera of CircleCameraView. The front page's modes (10, 11) use the
 * front camera, the back page's (817, 454) the back one. A recording runs for at most twenty
 * seconds, reported through the count-down listener; it ends through stopRecording or at the
 * limit, and the video then goes to the editor (VideoSaver) before the finish listener is told.
 */
public class CameraFMPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraFMPreview.class.getSimpleName();
    private static final long MAX_RECORDING_MILLIS = 20000;
    private static final long TICK_MILLIS = 100;

    /**
     * 10 is a front-page mode, so the front camera is used until a mode is set.
     */
    private int cameraStartingMode = 10;
    private Camera camera;
    private int cameraId;
    private boolean surfaceReady;
    private FfmpegRecorder recorder;
    private File videoFile;
    private CountDownTimer countDownTimer;
    private CameraCallbacks.CountDownListener countDownListener;

    public CameraFMPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public CameraFMPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public CameraFMPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The flag is set before startPreview, so a camera opened earlier without a surface is
        // attached here.
        surfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        // Losing the surface drops any recording and gives up the camera.
        release();
    }

    /**
     * A mode of the other page switches the camera facing; an open camera is reopened.
     */
    public void setCameraStartingMode(int cameraStartingMode) {
        // The old mode is compared before the field is overwritten.
        boolean facingChanged = isFrontMode(cameraStartingMode) != isFrontMode(this.cameraStartingMode);
        this.cameraStartingMode = cameraStartingMode;
        // With no camera open only the mode changes; the next startPreview opens the matching
        // facing.
        if (facingChanged && camera != null) {
            closeCamera();
            startPreview();
        }
    }

    public void setRecordCountDownListener(CameraCallbacks.CountDownListener countDownListener) {
        this.countDownListener = countDownListener;
    }

    /**
     * Opens the camera if needed and shows its preview once the surface exists.
     */
    public void startPreview() {
        if (camera == null) {
            // Back modes use camera id 0, the value of CAMERA_FACING_BACK. Front modes use the
            // first front camera, which is also 0 on a device without one.
            cameraId = isFrontMode(cameraStartingMode) ? CameraHelper.getDefaultCameraId()
                    : Camera.CameraInfo.CAMERA_FACING_BACK;
            camera = CameraFactory.create(getContext(), cameraId);
            // On failure camera stays null: a later call tries again, and startRecording refuses.
            if (camera == null) {
                return;
            }
            // The context must be an Activity, or this cast throws.
            CameraHelper.setDisplayOrientation((Activity) getContext(), cameraId, camera);
        }
        // Without a surface the camera stays open, and the preview starts in surfaceCreated.
        if (surfaceReady) {
            try {
                camera.setPreviewDisplay(getHolder());
                camera.startPreview();
            } catch (IOException e) {
                Logger.warn(TAG, "cannot show the preview: " + e.getMessage());
            }
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    /**
     * Stops the preview and gives the camera back, for others to open; startPreview reopens it.
     */
    public void pausePreview() {
        stopPreview();
        closeCamera();
    }

    /**
     * The end of this camera: a recording in progress is dropped, and the camera is closed.
     */
    public void release() {
        if (recorder != null) {
            // startRecording sets countDownTimer whenever it sets recorder, so this is not null
            // here.
            countDownTimer.cancel();
            final FfmpegRecorder dropped = recorder;
            final File droppedFile = videoFile;
            // The field is cleared first, so a stopRecording after this tells its listener at
            // once. The file is deleted only in the stop callback, after the recorder is released.
            recorder = null;
            dropped.setStopCallback(new FfmpegRecorder.StopCallback() {
                @Override
                public void onStop() {
                    dropped.release();
                    droppedFile.delete();
                }
            });
        }
        closeCamera();
    }

    /**
     * Records the preview until stopRecording or the twenty-second limit; at the limit the
     * recording is finished as stopRecording(listener) would. Ignored without an open camera or
     * while recording.
     */
    public void startRecording(final CameraCallbacks.RecordFinishListener listener) {
        // This refuses a second recording while one is running.
        if (camera == null || recorder != null) {
            return;
        }
        // The recorder is sized to the preview, since it is fed the raw preview frames.
        Camera.Size size = camera.getParameters().getPreviewSize();
        recorder = new FfmpegRecorder();
        recorder.setSize(size.width, size.height);
        videoFile = CacheDirs.createVideoFile(getContext());
        recorder.setOutputFile(videoFile);
        CameraHelper.configureFfmpegRecorder(getContext(), recorder, cameraId);
        // The callback keeps writing to this recorder even after the field is cleared or replaced.
        final FfmpegRecorder current = recorder;
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // Each frame is copied into a new direct buffer.
                current.writeFrame(ByteBuffer.allocateDirect(data.length).put(data));
            }
        });
        recorder.start();

        // 20000 ms in 100 ms ticks: about 200 ticks, each given the milliseconds left.
        countDownTimer = new CountDownTimer(MAX_RECORDING_MILLIS, TICK_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (countDownListener != null) {
                    countDownListener.onCountDownTick(millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                // Reaching the limit goes the same way as a manual stop, with the listener given
                // at start.
                stopRecording(listener);
            }
        };
        if (countDownListener != null) {
            countDownListener.onCountDownStarted();
        }
        countDownTimer.start();
    }

    /**
     * Finishes the recording; the listener is told once the video has gone to the editor, or at
     * once when nothing is recording.
     */
    public void stopRecording(final CameraCallbacks.RecordFinishListener listener) {
        // With nothing recording the listener is told synchronously, so each call gets exactly one
        // onRecordFinished.
        if (recorder == null) {
            listener.onRecordFinished();
            return;
        }
        countDownTimer.cancel();
        if (countDownListener != null) {
            countDownListener.onCountDownFinished();
        }
        final FfmpegRecorder finished = recorder;
        final File finishedFile = videoFile;
        // The field is cleared before the stop completes, so a second call or the timer does not
        // finish it twice.
        recorder = null;
        finished.setStopCallback(new FfmpegRecorder.StopCallback() {
            @Override
            public void onStop() {
                // The camera may be closed by now; closeCamera has then already removed the
                // callback.
                if (camera != null) {
                    camera.setPreviewCallback(null);
                }
                finished.release();
                // The editor gets the mode and the facing name, "front" or "back".
                VideoSaver.saveVideo(getContext(), finishedFile, cameraStartingMode,
                        isFrontMode(cameraStartingMode) ? "front" : "back");
                listener.onRecordFinished();
            }
        });
    }

    private void closeCamera() {
        if (camera != null) {
            // The frame callback is removed before stop and release, so no frame reaches a
            // released camera. camera is null afterwards, so startPreview reopens it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Only 10 and 11 are front modes. Any other mode, including 817 and 454, is back.
     */
    private static boolean isFrontMode(int cameraStartingMode) {
        return cameraStartingMode == 10 || cameraStartingMode == 11;
    }
}
