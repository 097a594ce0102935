/*
 * Makes a test clip with the ffmpeg executable that bytedeco's Loader unpacks, then checks the
 * app's FFmpegUtils and MetaDataExtractor against it. One test writes a rotation and reads back
 * duration, size and rotation. The other transcodes to 160x120 and reads the new size. Both tests
 * write the same clip.mp4 in the cache dir, and -y overwrites it.
 */
package com.ralnevia.android.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralnevia.android.MetaDataExtractor;
import com.ralnevia.android.MetaDataExtractor.MetaKey;

import org.bytedeco.javacpp.Loader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** Video metadata and transcoding through bytedeco's ffmpeg, on a clip the bundled binary makes. */
@RunWith(RobolectricTestRunner.class)
public class FFmpegUtilsTest {

    /**
     * The application from Robolectric, whose cache dir holds the clips.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 2 s, 320x240 h264 clip. */
    private String makeClip() throws Exception {
        File clip = new File(context.getCacheDir(), "clip.mp4");
        // Loader.load gives the path of the unpacked executable; lavfi's testsrc draws 2 s of
        // frames at 24 fps, so no input file is needed.
        Process process = new ProcessBuilder(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class),
                "-loglevel", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=24",
                "-vcodec", "libx264", "-pix_fmt", "yuv420p",
                clip.getAbsolutePath()).inheritIO().start();
        // A nonzero exit fails the test here, before any metadata is read.
        assertEquals(0, process.waitFor());
        return clip.getAbsolutePath();
    }

    private static MetaDataExtractor read(String path) {
        // The extractor has to load the path before any get.
        MetaDataExtractor metadata = MetaDataExtractor.create();
        metadata.load(path);
        return metadata;
    }

    @Test
    public void readsDurationSizeAndRotation() throws Exception {
        String clip = makeClip();
        // The rotation is written into the clip file itself, before it is read.
        FFmpegUtils.setVideoRotation(context, clip, "90");
        MetaDataExtractor metadata = read(clip);
        // Duration comes back in milliseconds as a string: 2 s gives "2000".
        assertEquals("2000", metadata.get(MetaKey.META_KEY_VIDEO_DURATION));
        assertEquals("320", metadata.get(MetaKey.META_KEY_VIDEO_WIDTH));
        assertEquals("240", metadata.get(MetaKey.META_KEY_VIDEO_HEIGHT));
        // FFmpeg 4.4's mp4 muxer and demuxer turn opposite ways: written as 90, read as 270 (the
        // app takes either as rotated)
        assertEquals("270", metadata.get(MetaKey.META_KEY_VIDEO_ROTATE));
        assertEquals("270", FFmpegUtils.getVideoRotation(clip));
    }

    @Test
    public void transcodeWritesTheScaledVideo() throws Exception {
        File out = new File(context.getCacheDir(), "out.mp4");
        // Zero means the transcode succeeded; the two trailing arguments are passed as null.
        assertEquals(0, FFmpegUtils.transcodeVideo(context, makeClip(), out.getAbsolutePath(), 160, 120, null, null));
        MetaDataExtractor metadata = read(out.getAbsolutePath());
        assertEquals("160", metadata.get(MetaKey.META_KEY_VIDEO_WIDTH));
        assertEquals("120", metadata.get(MetaKey.META_KEY_VIDEO_HEIGHT));
    }
}
