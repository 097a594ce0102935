package com.ralnevia.android.host;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The phone host's microphone, in a quiet room: a recording gives silence as fast as a microphone hears it, so a
 * read of n samples returns once their time has passed since the start. Robolectric's returns at once, so the
 * sound of a two-second recording lasted hours.
 */
@Implements(AudioRecord.class)
public class PhoneMicrophone {
    @RealObject
    private AudioRecord record;
    private long started;
    private long frames;

    /** The hardware buffer holds 40 ms of sound. */
    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channels, int encoding) {
        int bytes = encoding == AudioFormat.ENCODING_PCM_8BIT ? 1 : encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4 : 2;
        // 40 ms is 1/25 of a second. For example, 16000 Hz, mono, 16-bit gives 640 frames, or 1280
        // bytes.
        return sampleRate / 25 * channels * bytes;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        started = System.nanoTime();
        // Timing restarts with each recording.
        frames = 0;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
        // The whole range is zeroed, but only whole frames are counted as read.
        Arrays.fill(data, offset, offset + size, (byte) 0);
        return hear(size / record.getFormat().getFrameSizeInBytes()) * record.getFormat().getFrameSizeInBytes();
    }

    @Implementation
    protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
        Arrays.fill(data, offset, offset + size, (short) 0);
        // Short and float sizes count samples, so dividing by the channel count gives frames.
        return hear(size / record.getChannelCount()) * record.getChannelCount();
    }

    @Implementation
    protected int native_read_in_float_array(float[] data, int offset, int size, boolean blocking) {
        Arrays.fill(data, offset, offset + size, 0f);
        return hear(size / record.getChannelCount()) * record.getChannelCount();
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object buffer, int size, boolean blocking) {
        ByteBuffer data = (ByteBuffer) buffer;
        for (int i = 0; i < size; i++) data.put(i, (byte) 0);
        return hear(size / record.getFormat().getFrameSizeInBytes()) * record.getFormat().getFrameSizeInBytes();
    }

    /** Waits until the next count frames have been heard since the start. */
    private int hear(int count) {
        frames += count;
        // The due time comes from the total frames since the start, so rounding in each wait does
        // not add up. For example, 1600 frames at 16000 Hz are due 100 ms after the start.
        long due = started + frames * 1000000000L / record.getSampleRate();
        long wait = due - System.nanoTime();
        if (wait > 0) {
            try {
                // The wait is split into milliseconds and the remaining nanoseconds (0 to 999999),
                // as Thread.sleep takes them.
                Thread.sleep(wait / 1000000, (int) (wait % 1000000));
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and keeps the flag set for the caller. The
                // frames still count as heard.
                Thread.currentThread().interrupt();
            }
        }
        return count;
    }
}
