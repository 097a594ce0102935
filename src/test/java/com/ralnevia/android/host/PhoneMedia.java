package com.ralnevia.android.host;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

/**
 * The phone host's media player: a phone plays a video file for as long as the file lasts, while Robolectric's
 * player knows only the media a test describes. This reads each file's length from its MP4 movie header, so that
 * the player prepares at once and completes (or loops) when the file's time has passed on the phone's clock.
 */
@Implements(MediaPlayer.class)
public class PhoneMedia extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void setDataSource(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            describe(DataSource.toDataSource(path), in.getChannel(), 0, Long.MAX_VALUE);
        }
        // describe runs first, so the media info is registered under the source before the player
        // takes it.
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) throws IOException {
        try (AssetFileDescriptor file = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            if (file == null) throw new IOException("no media at " + uri);
            describe(DataSource.toDataSource(context, uri), new FileInputStream(file.getFileDescriptor()).getChannel(),
                    file.getStartOffset(), file.getDeclaredLength());
        }
        super.setDataSource(context, uri);
    }

    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        // the caller keeps the descriptor open: its channel is read in place and not closed
        describe(DataSource.toDataSource(fd, offset, length), new FileInputStream(fd).getChannel(), offset, length);
        super.setDataSource(fd, offset, length);
    }

    /**
     * A looping video starts its next loop once: Robolectric's player schedules the next loop's events both here and
     * after the loop's end event, so their number doubled every loop; the ones still pending are dropped first.
     */
    @Override
    public void doStart() {
        getHandler().removeMessages(1);
        super.doStart();
    }

    private static void describe(DataSource source, FileChannel in, long offset, long length) throws IOException {
        // A negative length (unknown) or an offset plus length that overflows, as with
        // Long.MAX_VALUE, means the data runs to the file's end.
        long end = length < 0 || offset + length < 0 ? in.size() : Math.min(in.size(), offset + length);
        addMediaInfo(source, new MediaInfo(durationMs(in, offset, end), 0));
    }

    /** The duration in the movie header ("mvhd" inside "moov") of the MP4 file between start and end. */
    private static int durationMs(FileChannel in, long start, long end) throws IOException {
        // 32 bytes cover a box header with a 64-bit size, and a version-1 mvhd up to the end of
        // its duration.
        ByteBuffer box = ByteBuffer.allocate(32);
        long at = start;
        while (at + 8 <= end) {
            box.clear();
            in.read(box, at);
            box.flip();
            long size = box.getInt() & 0xffffffffL;
            String type = new String(box.array(), 4, 4, StandardCharsets.US_ASCII);
            int header = 8;
            // A size of 1 means a 64-bit size follows the type. A size of 0 means the box runs to
            // the end.
            if (size == 1) {
                size = box.getLong(8);
                header = 16;
            } else if (size == 0) {
                size = end - at;
            }
            // A box smaller than its own header would never advance the loop.
            if (size < header) break;
            if (type.equals("moov")) {
                // The search narrows to moov's children: its end becomes the limit, and the next
                // box read is its first child.
                end = at + size;
                at += header;
            } else if (type.equals("mvhd")) {
                box.clear();
                in.read(box, at + header);
                // Version 1 has 8-byte creation and modification times, which moves the timescale
                // from byte 12 to byte 20 and the duration from 16 to 24.
                boolean wide = box.get(0) == 1;
                long timescale = box.getInt(wide ? 20 : 12) & 0xffffffffL;
                long duration = wide ? box.getLong(24) : box.getInt(16) & 0xffffffffL;
                // Timescale units become milliseconds. For example, a duration of 150000 at a
                // timescale of 30000 gives 5000 ms.
                return (int) (duration * 1000 / timescale);
            } else {
                at += size;
            }
        }
        throw new IOException("not a playable MP4 file");
    }
}
