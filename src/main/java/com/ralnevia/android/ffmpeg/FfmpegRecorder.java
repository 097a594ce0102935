/*
 * Records NV21 preview frames and microphone audio into an mp4 through a queue and two background
 * threads. Callers set the size, output file and orientation hint, then call start, which builds
 * the FFmpegFrameRecorder and launches the encode thread; writeFrame only queues, so frames may
 * arrive before the recorder starts. The encode thread starts the recorder and the audio thread,
 * and records frames until it takes END. The recorder field is shared by the encode thread, the
 * audio thread and release, and every use of it is inside synchronized (this).
 */
package com.ralnevia.android.ffmpeg;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.ralnevia.android.util.Logger;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Records the camera preview into an mp4 through bytedeco's FFmpeg (javacv's
 * FFmpegFrameRecorder): the NV21 frames given to writeFrame, at the preview size, in H.264, and the
 * microphone beside them in AAC. Frames are stamped with the time they arrive and encoded on a
 * thread of their own. setStopCallback is the stop request: the frames queued until then are
 * encoded, the file is closed, and the callback runs on the main thread.
 */
public class FfmpegRecorder {

    public interface StopCallback {
        void onStop();
    }

    private static final String TAG = FfmpegRecorder.class.getSimpleName();
    /** The preview rate CameraPreview asks the camera for. */
    private static final int FRAME_RATE = 28;
    private static final int SAMPLE_RATE = 44100;

    /** Queued after the last frame to be encoded. */
    private static final TimedFrame END = new TimedFrame(null, 0);

    private int width;
    private int height;
    private File outputFile;
    private int orientationHint;

    private final LinkedBlockingQueue<TimedFrame> frames = new LinkedBlockingQueue<>();
    private FFmpegFrameRecorder recorder;
    /**
     * Written by the encode thread and polled by the audio thread's read loop.
     */
    private volatile boolean recordingAudio;
    /**
     * Set on the caller's thread and read later inside the Runnable posted to the main thread.
     */
    private volatile StopCallback stopCallback;
    /** Time 0 of the video: frames may come before start. */
    private final long startNanos = System.nanoTime();

    private static final class TimedFrame {
        final ByteBuffer data;
        final long micros;

        TimedFrame(ByteBuffer data, long micros) {
            this.data = data;
            this.micros = micros;
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    /**
     * The clockwise rotation players apply, written as the video stream's rotate tag.
     */
    public void setOrientationHint(int degrees) {
        this.orientationHint = degrees;
    }

    public void writeFrame(ByteBuffer frame) {
        frame.rewind();
        // The buffer is queued as is, not copied, so its contents when the encode thread reaches
        // it are what gets recorded. Its stamp is microseconds since construction, e.g. 1.5 s
        // after construction gives 1500000.
        frames.offer(new TimedFrame(frame, (System.nanoTime() - startNanos) / 1000));
    }

    public void start() {
        // One audio channel, matching the mono AudioRecord and the single channel passed to
        // recordSamples.
        recorder = new FFmpegFrameRecorder(outputFile, width, height, 1);
        recorder.setFormat("mp4");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
        recorder.setVideoOption("preset", "ultrafast");
        recorder.setFrameRate(FRAME_RATE);
        recorder.setAudioCodec(avcodec.AV_CODEC_ID_AAC);
        recorder.setSampleRate(SAMPLE_RATE);
        // The rotate tag is written only for a non-zero hint.
        if (orientationHint != 0) {
            recorder.setVideoMetadata("rotate", String.valueOf(orientationHint));
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                encode();
            }
        }, "FfmpegRecorder").start();
    }

    /**
     * Asks the recording to end; the callback follows once the file is complete.
     */
    public void setStopCallback(StopCallback stopCallback) {
        this.stopCallback = stopCallback;
        // END goes behind every frame already queued, so those frames are still encoded before the
        // loop ends.
        frames.offer(END);
    }

    public void release() {
        // Frames still waiting are dropped, and END is queued so the encode thread's loop can
        // finish.
        frames.clear();
        synchronized (this) {
            if (recorder != null) {
                frames.offer(END);
                try {
                    recorder.release();
                } catch (FrameRecorder.Exception e) {
                    Logger.warn(TAG, "release failed: " + e.getMessage());
                }
                // A null recorder makes the encode and audio threads skip their work and keeps the
                // encode thread from calling stop.
                recorder = null;
            }
        }
    }

    private void encode() {
        Thread audioThread = null;
        boolean started = false;
        try {
            synchronized (this) {
                if (recorder == null) {
                    // If release ran before the thread got here, this jumps to the drain below,
                    // which waits for END.
                    throw new FrameRecorder.Exception("released");
                }
                recorder.start();
            }
            started = true;
            recordingAudio = true;
            audioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    recordAudio();
                }
            }, "FfmpegRecorder-audio");
            audioThread.start();
            // take blocks, so the thread idles between frames until END arrives.
            for (TimedFrame frame = frames.take(); frame != END; frame = frames.take()) {
                synchronized (this) {
                    if (recorder == null) {
                        continue;
                    }
                    // The recorder's clock only moves forward: a frame stamped 500000 µs while the
                    // recorder already stands at 510000 µs is recorded at 510000.
                    if (frame.micros > recorder.getTimestamp()) {
                        recorder.setTimestamp(frame.micros);
                    }
                    // A two-byte pixel depth and a stride of width bytes describe the NV21 layout,
                    // so width and height must match the preview frames' size.
                    recorder.recordImage(width, height, Frame.DEPTH_UBYTE, 2, width,
                            avutil.AV_PIX_FMT_NV21, frame.data);
                }
            }
        } catch (FrameRecorder.Exception | InterruptedException e) {
            Logger.warn(TAG, "recording failed: " + e.getMessage());
            // Frames keep coming until the stop request; wait for it.
            try {
                while (frames.take() != END) {
                    // dropped
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // Audio must stop, and join must return, before stop closes the file, so no samples reach
        // a closed recorder.
        recordingAudio = false;
        if (audioThread != null) {
            try {
                audioThread.join();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        // stop runs only if recorder.start succeeded.
        if (started) {
            synchronized (this) {
                try {
                    if (recorder != null) {
                        recorder.stop();
                    }
                } catch (FrameRecorder.Exception e) {
                    Logger.warn(TAG, "closing the file failed: " + e.getMessage());
                }
            }
        }
        // The callback is posted after a failure as well, so the caller always hears that the
        // recording ended.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (stopCallback != null) {
                    stopCallback.onStop();
                }
            }
        });
    }

    /**
     * Microphone samples go in as they come; without a microphone the video has no sound.
     */
    private void recordAudio() {
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096));
        } catch (RuntimeException e) {
            Logger.warn(TAG, "no microphone: " + e.getMessage());
            return;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            Logger.warn(TAG, "no microphone");
            audioRecord.release();
            return;
        }
        // Buffers are at least 4096 bytes; at two bytes per 16-bit sample, that is 2048 samples
        // per read.
        short[] samples = new short[Math.max(bufferSize, 4096) / 2];
        audioRecord.startRecording();
        try {
            while (recordingAudio) {
                int count = audioRecord.read(samples, 0, samples.length);
                // Reads that return zero or an error code are skipped, and the loop keeps polling
                // recordingAudio.
                if (count > 0) {
                    synchronized (this) {
                        if (recorder != null) {
                            recorder.recordSamples(SAMPLE_RATE, 1, ShortBuffer.wrap(samples, 0, count));
                        }
                    }
                }
            }
        } catch (FrameRecorder.Exception e) {
            Logger.warn(TAG, "audio failed: " + e.getMessage());
        } finally {
            audioRecord.stop();
            audioRecord.release();
        }
    }
}
