/*
 * Reads video metadata through libavformat's JavaCPP bindings and runs the ffmpeg executable as a
 * child process to set rotation tags, scale videos or transcode them with a doodle or text
 * overlay. getVideoRotation first checks stream tags from readMetadata and then falls back to
 * retrieveVideoMeta, whose "key=value;..." string parseMetaString turns into a map. The
 * process-based methods build an argument list, resolve the executable through getFfmpegPath or
 * Loader, close the child's stdin and block in waitFor until ffmpeg exits. setVideoRotation and
 * transcodeVideo run ffmpeg on UUID-named copies in the app's files directory. Paths and text
 * placed in filter strings pass through escapeFilterOption.
 */
package com.ralnevia.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.BitmapCompat;
import android.text.TextUtils;

import com.ralnevia.android.MetaDataExtractor;
import com.ralnevia.android.R;
import com.ralnevia.android.ScreenUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avformat.AVStream;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVDictionaryEntry;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avformat;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacpp.IntPointer;
import org.bytedeco.javacpp.Loader;
import org.bytedeco.javacpp.PointerPointer;

/**
 * Helpers that read video metadata through libavformat, run the bundled ffmpeg binary (the one
 * bytedeco ships) as a child process to rewrite or transcode videos, and write bitmaps as WebP.
 */
public class FFmpegUtils {
    private static final String TAG = FFmpegUtils.class.getSimpleName();

    /**
     * parse metadata to hashmap
     *
     * @param meta metadata string
     * @return hashmap of metadata
     */
    private static HashMap<String, String> parseMetaString(String meta) {
        // Splits on ';' and then on '='. A piece is kept only when it splits into exactly two
        // parts, so "width=640;rotate=90;x;a=" yields {width=640, rotate=90}. A later duplicate
        // key overwrites an earlier one.
        HashMap<String, String> map = new HashMap<>();
        if (meta != null && meta.length() > 0) {
            String[] metaGroup = meta.split(";");
            for (String m : metaGroup) {
                if (m.contains("=")) {
                    String[] res = m.split("=");
                    if (res.length == 2) {
                        map.put(res[0], res[1]);
                    }
                }
            }
        }
        return map;
    }

    /**
     * Set rotate metadata to video file.
     *
     * @param inFilePath video file path
     * @param rotate     rotate metadata
     */
    public static void setVideoRotation(Context context,
                                        final String inFilePath,
                                        String rotate) {
        if (context != null && inFilePath != null && rotate != null) {
            // The backup under a random UUID name becomes ffmpeg's input, so ffmpeg can write its
            // output to the original path without reading and writing the same file.
            File tmp = new File(context.getFilesDir().getAbsolutePath() + File.separator + UUID.randomUUID());
            FileUtils.copyFile(new File(inFilePath), tmp, false);
            ArrayList<String> commandList = new ArrayList<>();
            commandList.add(getFfmpegPath(context));
            commandList.add("-i");
            commandList.add(tmp.getAbsolutePath());
            commandList.add("-c");
            commandList.add("copy");
            commandList.add("-metadata:s:v:0");
            commandList.add("rotate=" + rotate);
            commandList.add("-f");
            commandList.add("mp4");
            commandList.add(inFilePath);
            // The original is deleted before ffmpeg writes a new file at that path. If the delete
            // fails, ffmpeg is not run and the file keeps its content.
            if (new File(inFilePath).delete()) {
                StringBuilder command = new StringBuilder();
                for (String c : commandList) {
                    command.append(c);
                    command.append(" ");
                }
                Logger.debug(TAG, command.toString());
                try {
                    ProcessBuilder builder = new ProcessBuilder(commandList);
                    // Lets the ffmpeg binary find the shared libraries shipped next to it.
                    builder.environment().put("LD_LIBRARY_PATH",
                            new File(getFfmpegPath(context)).getParent());
                    Process process = builder.start();
                    try {
                        // Closing stdin gives the child end-of-file on its input, so it never
                        // waits on input that will not come.
                        process.getOutputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // waitFor blocks the caller until ffmpeg exits. A non-zero exit code copies
                    // the backup back over the path, so the video keeps its previous content.
                    int ret = process.waitFor();
                    if (ret == 0) {
                        Logger.debug(TAG, "set rotate meta success");
                    } else {
                        Logger.debug(TAG, "set rotate meta fail");
                        FileUtils.copyFile(tmp, new File(inFilePath), false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    FileUtils.copyFile(tmp, new File(inFilePath), false);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The backup is removed whether or not the rewrite succeeded.
            if (tmp.delete()) {
                Logger.debug(TAG, "delete temporary file");
            }
        }
    }

    /**
     * Get rotate metadata from video file
     *
     * @param inFilePath file path
     * @return rotate string, or null if not found
     */
    @Nullable
    public static String getVideoRotation(String inFilePath) {
        String rotate = null;
        if (inFilePath != null) {
            // readMetadata forces the mp4 demuxer and returns the tags of the first video stream.
            // When no "rotate" tag is found, retrieveVideoMeta probes any container and derives
            // rotate from the display matrix. The result is null when neither source has the key.
            HashMap<String, String> map = FFmpegUtils.readMetadata(inFilePath);
            if (!map.containsKey("rotate")) {
                map = parseMetaString(retrieveVideoMeta(inFilePath));
            }
            if (map.containsKey("rotate")) {
                rotate = map.get("rotate");
            }
        }
        return rotate;
    }

    /**
     * Get video duration
     *
     * @param inFilePath file path
     * @return duration in milliseconds
     */
    public static long getVideoDuration(String inFilePath) {
        long duration = 0;
        if (inFilePath != null) {
            // The duration comes back as a millisecond string. Long.parseLong throws
            // NumberFormatException on null or non-numeric text, and that case leaves the result
            // at 0, as does a null path.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(inFilePath);
            try {
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Async print video metadata.
     *
     * @param inFilePath video file path.
     */
    public static void printMetadataAsync(final String inFilePath) {
        // The metadata is read on a separate minimum-priority thread and only logged, so the call
        // returns at once and gives the caller nothing.
        Thread retriever = new Thread() {
            @Override
            public void run() {
                super.run();
                HashMap<String, String> metaMap;
                if (inFilePath != null) {
                    metaMap = FFmpegUtils.readMetadata(inFilePath);
                    for (Map.Entry<String, String> m : metaMap.entrySet()) {
                        Logger.debug(TAG, m.getKey() + "=" + m.getValue());
                    }
                }
            }
        };
        retriever.setPriority(Thread.MIN_PRIORITY);
        retriever.start();
    }

    private static HashMap<String, String> readMetadata(String inFilePath) {
        AVFormatContext pFormatCtx;
        AVDictionary metadata;
        AVDictionaryEntry tag = null;
        // Demuxers and codecs are registered before any input is opened.
        avformat.av_register_all();
        avcodec.avcodec_register_all();

        pFormatCtx = avformat.avformat_alloc_context();
        // The return code of the open call is not read. Whether the open worked is judged below by
        // whether the context has an input format.
        avformat.avformat_open_input(pFormatCtx, inFilePath,
                avformat.av_find_input_format("mp4"), null);
        HashMap<String, String> metaMap = new HashMap<>();
        // A context that could not be opened is closed and freed, and an empty map is returned.
        if (pFormatCtx == null
                || pFormatCtx.isNull()
                || pFormatCtx.iformat() == null
                || pFormatCtx.iformat().isNull()) {
            avformat.avformat_close_input(pFormatCtx);
            avformat.avformat_free_context(pFormatCtx);
            return metaMap;
        }
        // Probing the streams fills codec fields such as width and height that the header alone
        // may not provide.
        avformat.avformat_find_stream_info(pFormatCtx, new PointerPointer());
        int numOfStreams = pFormatCtx.nb_streams();
        for (int i = 0; i < numOfStreams; i++) {
            // Only the first video stream is read. Its "width" and "height" entries are written
            // after its tags, so they replace any tags with those names, and the break skips all
            // later streams.
            if (pFormatCtx.streams(i).codec().codec_type() == avutil.AVMEDIA_TYPE_VIDEO) {
                metadata = pFormatCtx.streams(i).metadata();
                // An empty key with AV_DICT_IGNORE_SUFFIX matches every entry, and passing the
                // previous entry continues after it. The loop therefore visits each tag once and
                // stops on null.
                while ((tag = avutil.av_dict_get(metadata, "", tag,
                        avutil.AV_DICT_IGNORE_SUFFIX)) != null) {
                    metaMap.put(tag.key().getString(), tag.value().getString());
                }
                metaMap.put("width", String.valueOf(pFormatCtx.streams(i).codec().width()));
                metaMap.put("height", String.valueOf(pFormatCtx.streams(i).codec().height()));
                break;
            }
        }
        avformat.avformat_close_input(pFormatCtx);
        avformat.avformat_free_context(pFormatCtx);
        return metaMap;
    }

    /**
     * Print video metadata.
     *
     * @param inFilePath video file path.
     */
    public static void printMetadata(@NonNull String inFilePath) {
        AVFormatContext pFormatCtx;
        AVDictionaryEntry tag;
        avformat.av_register_all();
        pFormatCtx = avformat.avformat_alloc_context();
        // Logs the container-level tags rather than the stream tags, and returns early when the
        // open call reports a non-zero error.
        if (avformat.avformat_open_input(pFormatCtx, inFilePath,
                avformat.av_find_input_format("mp4"), null) != 0) {
            return;
        }
        tag = null;
        while ((tag = avutil.av_dict_get(pFormatCtx.metadata(), "", tag,
                avutil.AV_DICT_IGNORE_SUFFIX)) != null) {
            Logger.debug(TAG, tag.key().getString() + "=" +
                    tag.value().getString());
        }
        avformat.avformat_close_input(pFormatCtx);
        avformat.avformat_free_context(pFormatCtx);
    }

    /**
     * "duration=..;width=..;height=..;rotate=.." of the first video stream, probed in any
     * container; rotate comes from the stream's display matrix. Empty if the file cannot be opened.
     */
    private static String retrieveVideoMeta(String inFilePath) {
        StringBuilder meta = new StringBuilder();
        AVFormatContext pFormatCtx = avformat.avformat_alloc_context();
        // A null input format lets libavformat probe the container type instead of assuming mp4.
        if (avformat.avformat_open_input(pFormatCtx, inFilePath, null, null) == 0) {
            avformat.avformat_find_stream_info(pFormatCtx, (PointerPointer) null);
            for (int i = 0; i < pFormatCtx.nb_streams(); i++) {
                AVStream stream = pFormatCtx.streams(i);
                if (stream.codecpar().codec_type() == avutil.AVMEDIA_TYPE_VIDEO) {
                    // The context duration is in microseconds, so dividing by 1000 gives
                    // milliseconds: 12345678 becomes 12345.
                    meta.append("duration=").append(pFormatCtx.duration() / 1000)
                            .append(";width=").append(stream.codecpar().width())
                            .append(";height=").append(stream.codecpar().height());
                    // The side-data pointer is null when the stream carries no display matrix, so
                    // the rotate entry is then left out.
                    IntPointer matrix = new IntPointer(avformat.av_stream_get_side_data(stream,
                            avcodec.AV_PKT_DATA_DISPLAYMATRIX, (IntPointer) null));
                    if (!matrix.isNull()) {
                        // the matrix turns counter-clockwise; the rotate tag counts clockwise
                        long rotate = Math.round(-avutil.av_display_rotation_get(matrix));
                        meta.append(";rotate=").append((rotate + 360) % 360);
                    }
                    break;
                }
            }
        }
        // Close and free run whether or not the open call succeeded.
        avformat.avformat_close_input(pFormatCtx);
        avformat.avformat_free_context(pFormatCtx);
        return meta.toString();
    }

    /** Writes the RGBA pixels in the buffer as a WebP image at quality 90; 0 on success. */
    private static int nativeCreateWebPImage(ByteBuffer buffer, int width, int height, String outPath) {
        // The pixels are read as ARGB_8888, so the buffer must hold width * height * 4 bytes in
        // that layout. rewind is needed because copyPixelsToBuffer left the position at the end,
        // and reading would otherwise start from there.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        buffer.rewind();
        bitmap.copyPixelsFromBuffer(buffer);
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            // Returns 0 when compress reports success, and -1 when it returns false or the stream
            // throws. The temporary bitmap is recycled in every case, and the caller's bitmap is
            // not touched.
            return bitmap.compress(Bitmap.CompressFormat.WEBP, 90, out) ? 0 : -1;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            bitmap.recycle();
        }
    }

    public static int saveBitmapAsWebP(@NonNull Bitmap bitmap, @NonNull String outFilePath) {
        Logger.debug(TAG, "create webp image");
        // The buffer is sized by the bitmap's allocation byte count, which can exceed width *
        // height * bytes per pixel. The pixels are copied from position 0, and the source should
        // be ARGB_8888 so that its layout matches the bitmap built from it.
        ByteBuffer buffer = ByteBuffer.allocateDirect(BitmapCompat.getAllocationByteCount(bitmap));
        bitmap.copyPixelsToBuffer(buffer);
        return nativeCreateWebPImage(buffer, bitmap.getWidth(), bitmap.getHeight(), outFilePath);
    }

    /**
     * Method to scale mp4 file.
     *
     * @param inFilePath  input file path.
     * @param outFilePath output file path.
     * @param outWidth    output width.
     * @param outHeight   output height.
     */
    public static int scaleVideo(String inFilePath, String outFilePath, int outWidth, int outHeight) {
        try {
            // Uses the path from Loader directly, with no LD_LIBRARY_PATH. -y overwrites the
            // output, audio is copied and video is re-encoded with libx264. The method returns
            // ffmpeg's exit code, or -1 when the process cannot start or the wait is interrupted.
            Process process = new ProcessBuilder(Loader.load(org.bytedeco.ffmpeg.ffmpeg.class),
                    "-loglevel", "panic", "-y", "-i", inFilePath, "-vf", buildScaleFilter(outWidth, outHeight),
                    "-acodec", "copy", "-vcodec", "libx264", outFilePath).start();
            process.getOutputStream().close();
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Transcode video with ffmpeg [ffmpeg -loglevel panic -i input.mp4 -strict experimental -vf ... -r 24 -acodec copy -vcodec libx264 output.mp4].
     *
     * @param context     context.
     * @param inFilePath  input file path.
     * @param outFilePath output file path.
     * @param outWidth    output width.
     * @param outHeight   output height.
     * @param doodle      doodle image as bitmap.
     * @param text        text to draw over the video, or null.
     * @return exit code of the ffmpeg process, 0 if there is no application info, or -1 if it
     * could not be run.
     */
    public static int transcodeVideo(Context context, String inFilePath, String outFilePath, int outWidth, int outHeight, @Nullable Bitmap doodle, String text) {
        // Three UUID-named paths in the files directory keep concurrent calls from overwriting
        // each other's work files.
        String tmpIn = context.getFilesDir().getAbsolutePath() + File.separator +
                UUID.randomUUID().toString() + ".mp4";
        String tmpOut = context.getFilesDir().getAbsolutePath() + File.separator +
                UUID.randomUUID().toString() + ".mp4";
        String tmpDoodlePng = context.getFilesDir().getAbsolutePath() + File.separator +
                UUID.randomUUID().toString() + ".png";
        try {
            long startedTime = System.currentTimeMillis();
            ApplicationInfo appInfo = context.getApplicationInfo();

            // ffmpeg reads a private copy of the input. Its output is copied to outFilePath only
            // on exit code 0.
            FileUtils.copyFile(new File(inFilePath), new File(tmpIn), false);
            boolean needDoodle = false;
            if (doodle != null) {
                needDoodle = true;
                Bitmap temp = doodle;
                // fixed doodle size of 320x568
                doodle = Bitmap.createScaledBitmap(doodle, 320, 568, false);
                if (doodle != temp) {
                    temp.recycle();
                }
                // The doodle is written as a PNG so that the movie source in the filtergraph can
                // read it from disk.
                FileOutputStream fileOutputStream = new FileOutputStream(new File(tmpDoodlePng));
                doodle.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                doodle.recycle();
            }
            // When no ApplicationInfo is available, ffmpeg is not run and 0 is returned.
            if (appInfo != null) {

                ArrayList<String> commandList = new ArrayList<>();
                commandList.add(getFfmpegPath(context));
                commandList.add("-loglevel");
                commandList.add("panic");
                // -noautorotate is added only when no text is given. With text, ffmpeg's default
                // input autorotation applies before the filters run.
                if (text == null) {
                    commandList.add("-noautorotate");
                }
                commandList.add("-i");
                commandList.add(tmpIn);
                commandList.add("-strict");
                commandList.add("experimental");
                commandList.add("-vf");

                // Without a doodle the video is only scaled. With a doodle and both sizes at -1,
                // buildDrawTextFilter draws at the source size. With a doodle and any other size,
                // the video is scaled and then the rotated doodle is overlaid, so (480, -1) goes
                // to buildDoodleOverlayFilter.
                if (!needDoodle) {
                    commandList.add(buildScaleFilter(outWidth, outHeight));
                } else {
                    if (outWidth == -1 && outHeight == -1) {
                        commandList.add(buildDrawTextFilter(tmpDoodlePng, text, context, new File(tmpIn)));
                    } else {
                        commandList.add(buildDoodleOverlayFilter(outWidth, outHeight, tmpDoodlePng));
                    }
                }

                // The output frame rate is forced to 24, audio is copied unchanged and video is
                // encoded with libx264.
                commandList.add("-r");
                commandList.add("24");
                commandList.add("-acodec");
                commandList.add("copy");
                commandList.add("-vcodec");
                commandList.add("libx264");
                commandList.add(tmpOut);
                StringBuilder command = new StringBuilder();
                for (String c : commandList) {
                    command.append(c);
                    command.append(" ");
                }
                Logger.debug(TAG, command.toString());
                ProcessBuilder builder = new ProcessBuilder(commandList);
                // Lets the executable find the shared libraries that sit in its own directory.
                builder.environment().put("LD_LIBRARY_PATH", new File(getFfmpegPath(context)).getParent());
                Process process = builder.start();
                process.getOutputStream().close();
                int ret = process.waitFor();
                if (ret == 0) {
                    Logger.debug(TAG, "scale success duration " +
                            TimeUnit.MILLISECONDS.toSeconds(
                                    System.currentTimeMillis() - startedTime) + " seconds");
                    FileUtils.copyFile(new File(tmpOut), new File(outFilePath), false);
                    printMetadata(outFilePath);
                } else {
                    Logger.debug(TAG, "scale failed");
                }
                if (new File(tmpIn).delete() && new File(tmpOut).delete()) {
                    Logger.debug(TAG, "delete temporary files");
                }

                if (needDoodle && new File(tmpDoodlePng).delete()) {
                    Logger.debug(TAG, "delete doodle files");
                }
                return ret;
            } else {
                return 0;
            }
        } catch (IOException | InterruptedException e) {
            // On an I/O error or an interrupt, all three work files are removed and the method
            // falls through to return -1.
            e.printStackTrace();
            new File(tmpIn).delete();
            new File(tmpOut).delete();
            new File(tmpDoodlePng).delete();
        }

        return -1;
    }

    private static String getFfmpegPath(Context context) {
        String ffmpegPath = null;
        // Loader.load returns the file path of the ffmpeg executable that bytedeco bundles.
        ffmpegPath = Loader.load(org.bytedeco.ffmpeg.ffmpeg.class);
        File f = new File(ffmpegPath);
        // If the binary bytedeco extracted is not executable, it is copied into the
        // files directory and marked executable for everyone. If that fails, the original path is
        // returned.
        if (!f.canExecute()) {
            File ff = new File(context.getFilesDir().getAbsolutePath() + File.separator + "libffmpeg.so");
            FileUtils.copyFile(f, ff, false);
            if (ff.setExecutable(true, false)) {
                ffmpegPath = ff.getAbsolutePath();
            }
        }
        return ffmpegPath;
    }

    /**
     * Example: (480, -1) gives "scale=480:-1", where -1 lets ffmpeg keep the aspect ratio.
     */
    private static String buildScaleFilter(int outWidth, int outHeight) {
        StringBuilder temp = new StringBuilder();
        temp.append("scale=");
        temp.append(outWidth);
        temp.append(":");
        temp.append(outHeight);
        return temp.toString();
    }

    /**
     * Escapes at two levels: the inner call handles the option parser's \ ' : and the outer call
     * handles the filtergraph parser's \ ' [ ] , ;. The order matters: "a:b" becomes a\:b, and
     * then the backslash is doubled to give a\\:b.
     */
    private static String escapeFilterOption(String value) {
        return escapeChars(escapeChars(value, "\\':"), "\\'[],;");
    }

    /**
     * Puts a backslash before each character found in special. An empty value returns an empty
     * string, and a null value throws NullPointerException.
     */
    private static String escapeChars(String value, String special) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (special.indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }


    private static String buildDrawTextFilter(String imagePath, String drawText, Context context, File videoFile) {
        StringBuilder temp = new StringBuilder();
        int fontPosY, fontSize;
        // The font path is inserted into the filter without escaping.
        String fontPath = "/system/fonts/NotoSansSC-Regular.otf";
        String imageOption = escapeFilterOption(imagePath);
        // With text, y maps the on-screen top-bar height, plus the status bar from KitKat on, onto
        // the 568-pixel doodle height. For example, 168 + 72 = 240 pixels on a 1920-pixel-tall
        // screen gives 240 / 1920 * 568 = 71.
        if (drawText != null && !TextUtils.isEmpty(drawText)) {
            fontSize = 20;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                fontPosY = (int) (((double) (context.getResources().getDimensionPixelSize(R.dimen.preview_top_bar_height) + ScreenUtils.getStatusBarHeight(context))) /
                        context.getResources().getDisplayMetrics().heightPixels * 568.0);
            } else {
                fontPosY = (int) (((double) (context.getResources().getDimensionPixelSize(R.dimen.preview_top_bar_height)))
                        / context.getResources().getDisplayMetrics().heightPixels * 568.0);
            }
            // escape characters the filter option and filtergraph parsers treat specially
            String textOption = escapeFilterOption(drawText);
            temp.append("drawtext=");
            temp.append("fontfile=").append(fontPath).append(":");
            temp.append("fontsize=").append(fontSize).append(":");
            temp.append("fontcolor=").append("white").append(":");
            temp.append("text=").append(textOption).append(":");
            temp.append("x=").append("(w-text_w)/2").append(":");
            temp.append("y=").append(fontPosY).append(":");
            temp.append("shadowcolor=").append("black@0.47").append(":");
            temp.append("shadowy=").append("3").append(" ");
            // The drawtext output is labelled [text] and combined by overlay with the doodle read
            // by movie, centred with (W-w)/2:(H-h)/2.
            temp.append("[text];");
            temp.append("movie=").append(imageOption).append(",");
            temp.append("[text]").append(" ");
            temp.append("overlay=");
            temp.append("(W-w)/2").append(":").append("(H-h)/2");
        } else {
            // Without text, the doodle is turned 90 degrees counter-clockwise by transpose=2 for a
            // landscape input and is overlaid as is otherwise.
            if (isLandscapeVideo(context, videoFile)) {
                temp.append("movie=").append(imageOption).append(",");
                temp.append("transpose=2,");
                temp.append("[in]").append(" ");
                temp.append("overlay=");
                temp.append("(W-w)/2").append(":").append("(H-h)/2");
            } else {
                temp.append("movie=").append(imageOption).append(",");
                temp.append("[in]").append(" ");
                temp.append("overlay=");
                temp.append("(W-w)/2").append(":").append("(H-h)/2");
            }
        }
        return temp.toString();
    }

    /**
     * Example: (480, 854, "d.png") gives "scale=480:854 [video],movie=d.png,transpose=2
     * [doodle];[video] [doodle] overlay=(W-w)/2:(H-h)/2".
     */
    private static String buildDoodleOverlayFilter(int outWidth, int outHeight, String imagePath) {
        StringBuilder temp = new StringBuilder();
        temp.append("scale=");
        temp.append(outWidth);
        temp.append(":");
        temp.append(outHeight);
        temp.append(" ");
        temp.append("[video],");
        temp.append("movie=").append(escapeFilterOption(imagePath)).append(",");
        temp.append("transpose=2").append(" ");
        temp.append("[doodle];");
        temp.append("[video]").append(" ");
        temp.append("[doodle]").append(" ");
        temp.append("overlay=");
        temp.append("(W-w)/2").append(":").append("(H-h)/2");
        return temp.toString();
    }

    /**
     * Width and height come from MediaMetadataRetriever on API 17 and later and from
     * MetaDataExtractor before that. Missing or non-numeric values leave the result false, and so
     * does a square video, because the test is width > height.
     */
    private static boolean isLandscapeVideo(Context context, File videoFile) {
        boolean isLandscape = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, Uri.fromFile(videoFile));
            String width = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            try {
                int w = Integer.parseInt(width);
                int h = Integer.parseInt(height);
                isLandscape = w > h;
                Logger.debug(TAG, "width and height " + w + " " + height);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            MetaDataExtractor mediaMetadataRetrieverFFmpeg = MetaDataExtractor.create();
            mediaMetadataRetrieverFFmpeg.load(videoFile.getAbsolutePath());
            String width = mediaMetadataRetrieverFFmpeg.get(MetaDataExtractor.MetaKey.META_KEY_VIDEO_WIDTH);
            String height = mediaMetadataRetrieverFFmpeg.get(MetaDataExtractor.MetaKey.META_KEY_VIDEO_HEIGHT);
            try {
                int w = Integer.parseInt(width);
                int h = Integer.parseInt(height);
                isLandscape = w > h;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return isLandscape;
    }
}
