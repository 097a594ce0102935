package com.ralnevia.android.host;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.Java2DFrameConverter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;

/**
 * The phone host's media metadata retriever: as a phone's, it reads a media file itself (here with bytedeco's
 * FFmpeg) for its duration, video size, rotation and tracks, and decodes its frames at a time. Robolectric's knows
 * only what a test describes and returns nothing for a real file.
 */
@Implements(MediaMetadataRetriever.class)
public class PhoneMediaRetriever extends ShadowMediaMetadataRetriever {
    /**
     * The file that frames are decoded from. It is null once a data source turns out not to be a
     * media file.
     */
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        describe(DataSource.toDataSource(path), path);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        // Only file: URIs are read from disk; others get only what Robolectric knows of them.
        if ("file".equals(uri.getScheme())) describe(DataSource.toDataSource(context, uri), uri.getPath());
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option, MediaMetadataRetriever.BitmapParams params) {
        return frame(timeUs, -1, -1);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        return frame(timeUs, -1, -1);
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime() {
        return frame(-1, -1, -1);
    }

    @Implementation
    @Override
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        return frame(timeUs, width, height);
    }

    /** Where the other frame calls of the framework (a scaled frame with bitmap parameters) end up. */
    @Implementation
    protected Bitmap _getFrameAtTime(long timeUs, int option, int width, int height, MediaMetadataRetriever.BitmapParams params) {
        return frame(timeUs, width, height);
    }

    private void describe(DataSource source, String file) {
        path = file;
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            grabber.start();
            // FFmpeg gives the length in microseconds, and the metadata key takes milliseconds.
            addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(grabber.getLengthInTime() / 1000));
            if (grabber.hasAudio()) addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            if (grabber.hasVideo()) {
                String rotate = grabber.getVideoMetadata("rotate");
                addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
                addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(grabber.getImageWidth()));
                addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(grabber.getImageHeight()));
                // A video without a rotate tag reports 0.
                addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotate == null ? "0" : rotate);
            }
            grabber.stop();
        } catch (FrameGrabber.Exception e) {
            path = null; // not a media file: nothing is known about it
        }
    }

    /** The video frame at the time (the middle of the file for a negative one), scaled when a size is given. */
    private Bitmap frame(long timeUs, int width, int height) {
        if (path == null) return null;
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path)) {
            grabber.start();
            // The option is ignored: the frame returned is the first at or after the time, or the
            // last one if the file ends sooner.
            long at = timeUs < 0 ? grabber.getLengthInTime() / 2 : timeUs;
            Frame frame = grabber.grabImage();
            while (frame != null && grabber.getTimestamp() < at) {
                Frame next = grabber.grabImage();
                if (next == null) break;
                frame = next;
            }
            // The frame is converted before stop(), while the grabber still holds its data.
            BufferedImage image = frame == null ? null : new Java2DFrameConverter().getBufferedImage(frame);
            grabber.stop();
            if (image == null) return null;
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            Bitmap bitmap = Bitmap.createBitmap(pixels, image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            // A width and height of -1 keep the decoded size.
            return width > 0 && height > 0 ? Bitmap.createScaledBitmap(bitmap, width, height, true) : bitmap;
        } catch (FrameGrabber.Exception e) {
            return null;
        }
    }
}
