/*
 * Reads stream metadata from a media file through FFmpeg's bindings and serves it by key. load
 * runs extractMetadata on the path and replaces generalMetadata with the result. get then looks a
 * MetaKey's string up in one of two maps, so load must run before get can return video values. All
 * values are strings, with width, height and duration stored as decimal text.
 */
package com.ralnevia.android;

import java.util.HashMap;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVInputFormat;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.PointerPointer;

public class MetaDataExtractor {

    /**
     * Keys for get, where declaration order matters: every constant from META_KEY_AUDIO on is
     * looked up in audioMetadata, and every one before it in generalMetadata.
     */
    public static enum MetaKey {
        META_KEY_VIDEO_DURATION("duration"),
        META_KEY_VIDEO_ROTATE("rotate"),
        META_KEY_VIDEO_WIDTH("width"),
        META_KEY_VIDEO_HEIGHT("height"),
        META_KEY_AUDIO("audio"),
        META_KEY_AUDIO_DURATION("audio_duration");

        private String key;

        private MetaKey(String key) {
            this.key = key;
        }

        public String toString() {
            return this.key;
        }
    }

    private HashMap<String, String> generalMetadata = new HashMap<String, String>();
    private HashMap<String, String> audioMetadata = new HashMap<String, String>();

    public static MetaDataExtractor create() {
        return new MetaDataExtractor();
    }

    public void load(String videoPath) {
        generalMetadata = extractMetadata(videoPath);
    }

    public String get(MetaKey key) {
        // For example, META_KEY_VIDEO_WIDTH has ordinal 2, below META_KEY_AUDIO's 4, so "width" is
        // looked up in generalMetadata; an absent key gives null.
        return (key.ordinal() >= MetaKey.META_KEY_AUDIO.ordinal()) ? audioMetadata.get(key.toString()) : generalMetadata.get(key.toString());
    }

    /**
     * Returns an empty map when the file cannot be opened as a container; otherwise it holds the
     * first video stream's tags plus its width and height, and the duration in milliseconds.
     */
    private static HashMap<String, String> extractMetadata(String path) {
        HashMap<String, String> map = new HashMap<String, String>();

        avformat.av_register_all();
        avcodec.avcodec_register_all();

        AVFormatContext pFormatCtx = avformat.avformat_alloc_context();
        // The mp4 demuxer is requested by name rather than probed from the file's contents.
        AVInputFormat iformat = avformat.av_find_input_format("mp4");

        avformat.avformat_open_input(pFormatCtx, path, iformat, null);

        // A null context or a missing input format counts as a failed open; the context is
        // released and the empty map returned.
        if ((pFormatCtx == null) || (pFormatCtx.isNull()) || (pFormatCtx.iformat() == null) || (pFormatCtx.iformat().isNull())) {
            avformat.avformat_close_input(pFormatCtx);
            avformat.avformat_free_context(pFormatCtx);
            return map;
        }

        // Reads the start of the file so codec type, width and height are filled in before the
        // loop reads them.
        avformat.avformat_find_stream_info(pFormatCtx, new PointerPointer());

        int nbStream = pFormatCtx.nb_streams();
        for (int idx = 0; idx < nbStream; ++idx) {
            // Only the first video stream is read.
            if (pFormatCtx.streams(idx).codec().codec_type() == 0) { // AVMEDIA_TYPE_VIDEO
                AVDictionary dict = pFormatCtx.streams(idx).metadata();
                AVDictionaryEntry tag = null;
                // Passing the previous entry back in walks every tag, since the empty key matches
                // all of them, until null is returned.
                while ((tag = avutil.av_dict_get(dict, "", tag, 2)) != null) {
                    map.put(tag.key().getString(), tag.value().getString());
                }
                map.put(MetaKey.META_KEY_VIDEO_WIDTH.toString(), String.valueOf(pFormatCtx.streams(idx).codec().width()));
                map.put(MetaKey.META_KEY_VIDEO_HEIGHT.toString(), String.valueOf(pFormatCtx.streams(idx).codec().height()));
                // The container duration is in FFmpeg's microsecond time base, so dividing by 1000
                // gives milliseconds: 12,345,678 becomes 12345.
                map.put(MetaKey.META_KEY_VIDEO_DURATION.toString(), String.valueOf(pFormatCtx.duration() / 1000));
                break;
            }
        }

        avformat.avformat_close_input(pFormatCtx);
        avformat.avformat_free_context(pFormatCtx);
        return map;
    }
}
