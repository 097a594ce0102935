/*
 * Wraps a native player loaded through JNI and turns the messages it posts to Java Handlers into
 * drawn video frames, AudioTrack playback and play or stop actions. The constructor sets up the
 * native player, then registers a control handler as type 2. setRenderMethod and
 * setAudioRenderMethod register the video handler (type 0) and the audio handler (type 1).
 * setDataSource and start follow, and release comes last. Audio is written to the AudioTrack on
 * its own HandlerThread. The track is shared with the control handler, so createAudioTrack, the
 * audio callback and release all lock on the player instance.
 */
package com.ralnevia.android.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FFPicturePlayer {

    static {
        // Runs once when the class is initialised, so every native method below can be resolved
        // before any instance exists.
        System.loadLibrary("jniffmpeg");
    }

    private static final String logTag = FFPicturePlayer.class.getSimpleName();

    private Surface surface;
    private int width;
    private int height;
    private Bitmap frameBitmap;
    /**
     * 27 draws the pixel buffer carried by each video message, and 867 redraws the shared
     * frameBitmap; any other value ignores video messages.
     */
    private int renderMethod;

    private HandlerThread audioThread;
    /**
     * Audio rendering method: <br/>
     * 0: audio data arrives as byte arrays and is played through an AudioTrack<br/>
     * 1: audio data is written into a shared direct buffer and played through an AudioTrack<br/>
     * 2: no AudioTrack is created on the Java side<br/>
     */
    private int audioRenderMethod;
    private AudioTrack audioTrack;
    /**
     * Direct buffer shared with the native side for audio method 1; it stays null for method 0.
     */
    private ByteBuffer audioBuffer;
    /**
     * Starts as the device's native output rate and is replaced when a format-change message
     * arrives.
     */
    private int sampleRate;

    public FFPicturePlayer(Surface surface, int width, int height) {
        this.surface = surface;
        this.width = width;
        this.height = height;
        this.nativeInitPlayer(surface, width, height);

        // The handler binds to the looper of the constructing thread, so control messages run on
        // that thread; the controlCallback field is already set here because field initialisers
        // run before the constructor body.
        this.nativeSetHandler(new Handler(controlCallback), 2);

        this.nativeEnableStream(0, true);
    }

    public void setDataSource(String url) {
        this.nativeSetDataSource(url);
    }

    public void start() {
        this.nativeStart();
    }

    public void release() {
        nativeRelease();
        synchronized (this) {
            // The same lock is held by the audio callback, so a write in progress finishes before
            // the track is released, and later audio messages see null.
            if (audioTrack != null) {
                audioTrack.release();
                audioTrack = null;
            }
        }
        if (audioThread != null) {
            // quit drops any audio messages still queued on the audio looper.
            audioThread.quit();
            audioThread = null;
        }
        if (this.surface != null) {
            // Surface.release exists only from API 14; on older versions the reference is just
            // dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                this.surface.release();
            }
            this.surface = null;
        }
    }

    private final Handler.Callback videoCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (renderMethod) {
                // The frame's pixels arrive in msg.obj, with width in arg1 and height in arg2.
                case 27:
                    drawFrame(msg);
                    break;
                case 867:
                    // The native side writes pixels into frameBitmap itself, so the message only
                    // triggers a redraw; a recycled bitmap is skipped.
                    if (surface != null && surface.isValid() &&
                            frameBitmap != null && !frameBitmap.isRecycled()) {
                        Canvas canvas = surface.lockCanvas(null);
                        canvas.drawBitmap(frameBitmap, 0, 0, null);
                        surface.unlockCanvasAndPost(canvas);
                    }
                    break;
                default:
                    break;
            }

            return true;
        }
    };

    private final Handler.Callback audioCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only what == 2 carries audio; other messages are consumed and ignored.
            if (msg.what == 2) {
                synchronized (FFPicturePlayer.this) {
                // Audio arriving while the track is missing, stopped or paused is dropped, not
                // queued.
                if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    if (audioRenderMethod == 1) {
                        // arg1 is the byte count the native side put in the shared buffer; for
                        // example 4096 bytes gives 2048 samples. The view starts at the buffer's
                        // position, and the rewind below returns it to 0 for the next message.
                        short[] buffer = new short[msg.arg1 / 2];  // two bytes per 16-bit sample
                        audioBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer);
                        Log.d(logTag ,"handleMessage: audio track write data " + audioTrack.write(buffer, 0, buffer.length));
                        audioBuffer.rewind();
                    } else if ((audioRenderMethod == 0)
                            && msg.obj != null && (msg.obj instanceof byte[])) {
                        byte[] data = (byte[]) msg.obj;
                        // This local buffer hides the field, so the shared direct buffer is not
                        // touched in method 0.
                        ByteBuffer audioBuffer = ByteBuffer.allocate(data.length);  // allocate the buffer in the heap memory
                        // put moves the position to the end; without the rewind the short view
                        // would have nothing left and get would throw BufferUnderflowException.
                        audioBuffer.put(data).rewind(); // put data into the buffer and reset the position of buffer for reading
                        // An odd byte count loses its last byte: 1025 bytes gives 512 samples.
                        short[] buffer = new short[data.length / 2];  // two bytes per 16-bit sample
                        audioBuffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer);
                        Log.d(logTag ,"handleMessage: audio track write data " + audioTrack.write(buffer, 0, buffer.length));
                    }
                }
                }
            }
            return true;
        }
    };

    private final Handler.Callback controlCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    // audio format changed, arg1 carries the new sample rate
                    sampleRate = msg.arg1;
                    Log.d(logTag, "handleMessage: audio format changed new sample rate " + sampleRate);
                    // createAudioTrack always assigns a new track, so audioTrack is not null on
                    // the next line.
                    createAudioTrack();
                    if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                        audioTrack.play();
                    }
                    break;
                case 3:
                    // Resumes only a track that initialised and is not already playing.
                    if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED &&
                        audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.play();
                    }
                    break;
                case 5:
                    if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrack.stop();
                    }
                    break;
                default: break;
            }
            return true;
        }
    };

    /**
     * Sets the handler that receives video frames (handler type 0).
     * Handler types: <br/>
     * <ul>
     *     <li>0: For video decoding</li>
     *     <li>1: For audio decoding</li>
     *     <li>2: For control, such as play, stop, pause etc</li>
     * </ul>
     * @param handler The handler to be set
     */
    private void setHandler(Handler handler) {
        // Type 0 marks the video handler in the native handler table.
        this.nativeSetHandler(handler, 0);
    }

    private void setRenderBitmap(Bitmap bitmap) {
        this.nativeSetPictureRenderBitmap(bitmap);
    }

    public void setRenderMethod(int renderMethod) {
        this.renderMethod = renderMethod;
        // A new handler is made on each call and bound to the caller's looper, so frames are drawn
        // on that thread.
        setHandler(new Handler(videoCallback));

        if (renderMethod == 867) {
            // Sized to the constructor's width and height and handed to the native side to fill.
            frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            setRenderBitmap(frameBitmap);
        }
    }

    public void setAudioRenderMethod(int audioRenderMethod) {
        this.audioRenderMethod = audioRenderMethod;
        switch (audioRenderMethod) {
            case 2:
                // Method 2 sends mono at 44100 Hz with no buffer; no thread or track is created in
                // Java.
                this.nativeSetAudioParameters(1, 44100, 2, null);
                break;
            case 0:
            case 1:
                // A separate maximum-priority thread keeps blocking AudioTrack writes off the
                // thread that handles control messages.
                audioThread = new HandlerThread("audio_thread");
                audioThread.setPriority(Thread.MAX_PRIORITY);
                audioThread.start();
                nativeSetHandler(new Handler(audioThread.getLooper(), audioCallback), 1);
                sampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
                createAudioTrack();
                break;
            // The unknown value is already stored in the field when this throws.
            default: throw new RuntimeException("unknown audio render method " + this.audioRenderMethod);
        }
    }

    private synchronized void createAudioTrack() {
        // The old track is released first, so only one track is held at a time.
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }

        // Minimum size for mono 16-bit at the current rate; the same byte count also sizes the
        // direct buffer for method 1.
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
                AudioTrack.MODE_STREAM);

        // If the track fails to initialise, the native parameters are not updated and audioBuffer
        // keeps its previous value.
        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
            if (audioRenderMethod == 1) {
                // Each rebuild replaces the shared buffer, and the native side gets the new
                // reference on the next line.
                audioBuffer = ByteBuffer.allocateDirect(bufferSize); // allocate the buffer from the direct memory
            }
            // Channel count 1 matches CHANNEL_OUT_MONO above.
            this.nativeSetAudioParameters(1, sampleRate, audioRenderMethod, audioBuffer);
        }
    }

    private void drawFrame(Message msg) {
        if (msg.obj != null && surface != null && surface.isValid() && (msg.obj instanceof ByteBuffer)) {
            ByteBuffer bmBuffer = (ByteBuffer) msg.obj;
            // A new bitmap is made for each frame. copyPixelsFromBuffer reads from the buffer's
            // position and needs width times height times 4 bytes, for example 1228800 bytes for
            // 640 by 480.
            Bitmap b = Bitmap.createBitmap(msg.arg1, msg.arg2, Bitmap.Config.ARGB_8888);
            if (b != null) {
                b.copyPixelsFromBuffer(bmBuffer);
                Canvas canvas = surface.lockCanvas(null);
                // Drawn at the origin with no scaling, so a frame larger than the surface is
                // cropped.
                canvas.drawBitmap(b, 0, 0, null);
                surface.unlockCanvasAndPost(canvas);
            }
        }
    }

    private native void nativeEnableStream(int type, boolean enable);

    private native void nativeInitPlayer(Surface surface, int videoWidth, int videoHeight);

    private native void nativeSetDataSource(String url);

    private native void nativeSetHandler(Handler handler, int type);

    private native void nativeStart();

    private native void nativePause();

    private native void nativeStop();

    private native void nativeRelease();

    private native void nativeSetPictureRenderBitmap(Bitmap bitmap);

    /**
     * buffer is non-null only for method 1, where audio samples pass through it.
     */
    private native void nativeSetAudioParameters(int channelCount, int sampleRate, int audioRenderMethod, ByteBuffer buffer);

}
