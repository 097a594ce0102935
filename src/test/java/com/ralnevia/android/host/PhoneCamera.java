package com.ralnevia.android.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * The phone host's cameras: a phone has a back camera (id 0) and a front one (id 1), both facing a plain scene, a
 * wall of the colour {@link #SCENE}. A picture is a real JPEG of that scene at the picture size, handed to the
 * callbacks after the call as a phone does (the preview then stops); while the preview runs, its NV21 frames (the
 * scene as a sensor sees it in dim light, with a strong grain) reach the preview callback at the preview rate, in
 * real time. Robolectric knows no camera until a test
 * adds one, hands back an empty JPEG and sends no frames.
 */
@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    /** The colour of the scene in front of the cameras. */
    public static final int SCENE = 0xff3c78b4;
    /**
     * These are the cameras whose frame threads run, kept for reset(). The set is guarded by its
     * own lock.
     */
    private static final Set<PhoneCamera> sending = new HashSet<>();

    @RealObject
    private Camera camera;
    /**
     * Written on the looper's thread and read by the frame thread in its loop, hence volatile.
     */
    private volatile Thread frames;

    @Implementation
    protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
        info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
        // The sensor is turned 90 degrees on the back camera and 270 on the front one.
        info.orientation = cameraId == 0 ? 90 : 270;
        info.canDisableShutterSound = true;
    }

    @Implementation
    protected static int getNumberOfCameras() {
        return 2;
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // The picture size is read and the JPEG made before the preview stops.
        Camera.Size size = camera.getParameters().getPictureSize();
        byte[] picture = jpeg(size.width, size.height);
        stopPreview();
        // The callbacks run on the caller's looper after takePicture returns, never inside it. The
        // caller's thread must have a looper.
        new Handler(Looper.myLooper()).post(() -> {
            if (shutter != null) shutter.onShutter();
            // There is no raw picture, so the raw callback gets null data.
            if (raw != null) raw.onPictureTaken(null, camera);
            if (jpeg != null) jpeg.onPictureTaken(picture, camera);
        });
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        // A second startPreview while frames run keeps the one thread.
        if (frames != null) return;
        Handler events = new Handler(Looper.myLooper());
        frames = new Thread(() -> sendFrames(events), "camera-frames");
        // The thread is a daemon, so one left running never holds the JVM open.
        frames.setDaemon(true);
        // The camera is registered before its thread starts, so reset() can stop it from the first
        // frame on.
        synchronized (sending) {
            sending.add(this);
        }
        frames.start();
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        stopFrames();
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        stopFrames();
    }

    /** A test's phone is off at its end: no camera sends frames any more. */
    @Resetter
    public static void reset() {
        synchronized (sending) {
            // The loop goes over a copy, since stopFrames removes the camera from the set during
            // the loop.
            for (PhoneCamera each : new HashSet<>(sending)) each.stopFrames();
        }
    }

    private void stopFrames() {
        Thread running = frames;
        // The field is cleared before the interrupt, so the loop ends on its next check even when
        // the interrupt lands outside the sleep.
        frames = null;
        synchronized (sending) {
            sending.remove(this);
        }
        if (running != null) running.interrupt();
    }

    /** Every frame period, the scene as the sensor sees it goes to the preview callback on the camera's looper. */
    private void sendFrames(Handler events) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        // The range is in thousandths of a frame a second, so 30000 (30 fps) gives a period of
        // 33,333,333 nanoseconds. Anything under 1000, zero included, is taken as 1 fps.
        long period = 1000000000L * 1000 / Math.max(fps[1], 1000);
        Random noise = new Random();
        // Each frame is due one period after the last was due, not after it was sent, so time
        // spent making frames does not add up. A late frame sleeps 0.
        long next = System.nanoTime();
        while (frames == Thread.currentThread()) {
            next += period;
            try {
                Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1000000));
            } catch (InterruptedException e) {
                return;
            }
            byte[] frame = nv21(size.width, size.height, noise);
            events.post(() -> {
                // A frame posted just before the preview stopped may arrive after, and it is
                // dropped.
                if (isPreviewing() && !isReleased()) invokePreviewCallback(frame);
            });
        }
    }

    /** The scene in NV21: the luma plane, then the chroma samples V and U interleaved at half resolution. */
    static byte[] nv21(int width, int height, Random noise) {
        int r = SCENE >> 16 & 0xff, g = SCENE >> 8 & 0xff, b = SCENE & 0xff;
        // This is a full-range conversion from RGB. For SCENE (60, 120, 180), y is 108, u 168 and
        // v 93.
        int y = (int) (0.299 * r + 0.587 * g + 0.114 * b);
        int u = (int) (128 - 0.168736 * r - 0.331264 * g + 0.5 * b);
        int v = (int) (128 + 0.5 * r - 0.418688 * g - 0.081312 * b);
        // There is one luma byte per pixel plus half as many chroma bytes, so 320x240 gives
        // 115,200. The chroma bytes come in pairs, so width times height must be even.
        byte[] frame = new byte[width * height * 3 / 2];
        noise.nextBytes(frame);
        for (int i = 0; i < width * height; i++) {
            // Each luma sample gets grain of a random signed byte, -128 to 127, and is clamped to
            // 0..255.
            frame[i] = (byte) Math.max(0, Math.min(255, y + frame[i]));
        }
        for (int i = width * height; i < frame.length; i += 2) {
            // Chroma grain is an eighth of that, -16 to 15, and not clamped. With v 93 and u 168
            // it stays within 77..183.
            frame[i] = (byte) (v + frame[i] / 8);
            frame[i + 1] = (byte) (u + frame[i + 1] / 8);
        }
        return frame;
    }

    static byte[] jpeg(int width, int height) {
        BufferedImage scene = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) scene.setRGB(x, y, SCENE);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(scene, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
