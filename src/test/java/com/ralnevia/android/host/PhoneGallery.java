package com.ralnevia.android.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Random;

/**
 * Another app on the phone, a gallery, which shares its pictures and videos with other apps as content Uris
 * (content://AUTHORITY/file path): its provider names each file's type and opens it for reading. It holds what a
 * camera app took of the cameras' scene: a picture and a clip.
 */
public class PhoneGallery extends ContentProvider {
    public static final String AUTHORITY = "com.example.gallery";

    /** A picture of the scene, 640x480, shared. */
    public static Uri picture() throws IOException {
        // Each call makes a new temp file, so every Uri names its own file.
        File file = File.createTempFile("IMG_", ".jpg");
        Files.write(file.toPath(), PhoneCamera.jpeg(640, 480));
        return share(file);
    }

    /** A clip of the scene, 320x240 at 10 frames a second, of that many seconds, shared. */
    public static Uri video(int seconds) throws IOException {
        File file = File.createTempFile("VID_", ".mp4");
        // Zero audio channels means the clip has video only.
        try (FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 320, 240, 0)) {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setFrameRate(10);
            recorder.start();
            Random noise = new Random();
            // There are ten frames for each second: 3 seconds give 30 frames, and 0 gives none.
            for (int i = 0; i < seconds * 10; i++) {
                byte[] frame = PhoneCamera.nv21(320, 240, noise);
                recorder.recordImage(320, 240, Frame.DEPTH_UBYTE, 2, 320, avutil.AV_PIX_FMT_NV21,
                        ByteBuffer.allocateDirect(frame.length).put(frame));
            }
        }
        return share(file);
    }

    private static Uri share(File file) {
        // The provider is set up for the authority on each share, so the Uri resolves as soon as
        // it is returned.
        Robolectric.setupContentProvider(PhoneGallery.class, AUTHORITY);
        return Uri.parse("content://" + AUTHORITY + file.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the extension alone, so anything not ending in .mp4 is called a
        // JPEG.
        return uri.getPath().endsWith(".mp4") ? "video/mp4" : "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No file details are offered, so a query gets no cursor.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
