/*
 * Watches the external images collection for new screenshots, running its callbacks on a private
 * HandlerThread. A change to a single image URI is resolved to its file path; a change to the
 * whole collection is resolved to the newest image under the screenshot directory added in the
 * last two seconds. A path under SCREENSHOT_DIR not reported before is marked in detectedPaths and
 * passed to the listener on the main looper. start creates the thread and a self-registering
 * instance; stop unregisters it and quits the thread.
 */
package com.ralnevia.android;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.MediaStore;

import com.ralnevia.android.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class ScreenshotObserver extends ContentObserver{

    private static final String TAG = ScreenshotObserver.class.getSimpleName();
    private static ScreenshotObserver instance;
    private static HandlerThread observerThread;

    /**
     * Used for every content resolver call, including registering and unregistering.
     */
    private Context context;
    private ScreenshotMonitor.ScreenshotListener callback;

    /**
     * Shared across instances so a path already reported is never reported again while the process
     * lives. It is written and read on the observer thread.
     */
    private static HashMap<String, Boolean> detectedPaths = new HashMap<>();

    /**
     * The constructor registers the observer itself, so constructing one is enough to start
     * receiving changes.
     */
    public ScreenshotObserver(Handler handler, Context context, ScreenshotMonitor.ScreenshotListener callback){
        super(handler);
        this.context = context;
        this.callback = callback;
        register();
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
    }

    @Override
    public void onChange(boolean selfChange, final Uri uri) {
        super.onChange(selfChange, uri);

        if (uri != null) {
            Logger.debug(TAG, "onChange " + selfChange + " " + uri.toString());
            // Matches an item URI such as the collection URI followed by "/123"; the bare
            // collection URI fails this and goes to the branch below.
            if(uri.toString().matches(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + File.separator + "[0-9]+")) {
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(uri,
                            new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA},
                            null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                        final String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                        // A substring test: any path containing the screenshot directory's
                        // absolute path counts.
                        if (filePath != null && filePath.contains(ScreenshotMonitor.SCREENSHOT_DIR.getAbsolutePath())) {

                            // Absent or false means not yet reported; a second change for the same
                            // file finds true and returns.
                            if(detectedPaths.get(filePath) == null || detectedPaths.get(filePath).equals(false)){
                                Logger.debug(TAG, "Screenshot detected " + filePath);

                                if (callback != null) {

                                    // set has been detected to be true
                                    detectedPaths.put(filePath, true);
                                    // invoke callback on main thread
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {

                                            callback.onScreenshot(uri, filePath);
                                        }
                                    });
                                }
                            } else{
                                // Leaving early here still runs the finally block, which closes
                                // the cursor.
                                return;
                            }

                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }

            } else if(uri.toString().matches(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())){
                Cursor cursor = null;
                try {
                    // Only images under the screenshot directory added in the last two seconds
                    // qualify: at 1000 seconds, date_added must exceed 998. The sort string also
                    // carries "limit 1", so the highest _ID is returned.
                    cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_ADDED},
                            " _data like ? and " + MediaStore.Images.Media.DATE_ADDED + " > ? ",
                            new String[]{ScreenshotMonitor.SCREENSHOT_DIR.getAbsolutePath() + "%",
                                    String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - 2)},
                            MediaStore.Images.Media._ID + " desc limit 1");
                    if (cursor != null && cursor.moveToFirst()) {
                        final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        if (detectedPaths.get(path) == null || detectedPaths.get(path).equals(false)) {
                            Logger.debug(TAG, "screenshot detected " + path);
                            if (callback != null) {

                                // mark screenshot has been detected
                                detectedPaths.put(path, true);
                                // invoke callback on main thread
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The URI handed over is a file URI built from the path,
                                        // not a media content URI.
                                        callback.onScreenshot(Uri.fromFile(new File(path)), path);
                                    }
                                });
                            }
                        } else {
                            return;
                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }
    }

    public void register(){
        // notifyForDescendants is true, so changes to individual image URIs under the collection
        // arrive as well.
        context.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, this);
    }

    public void unregister(){
        context.getContentResolver().unregisterContentObserver(this);
    }

    public static void start(Context context, ScreenshotMonitor.ScreenshotListener callback){
        // Each start creates a new HandlerThread, which stop quits.
        HandlerThread handlerThread = new HandlerThread("content_observer");
        handlerThread.start();
        observerThread = handlerThread;
        instance = new ScreenshotObserver(new Handler(handlerThread.getLooper()), context, callback);
    }

    /**
     * The observer is unregistered before the thread quits, then both references are cleared;
     * calling it again does nothing.
     */
    public static void stop(){
        if( instance != null){
            instance.unregister();
            instance = null;
        }
        if (observerThread != null) {
            observerThread.quit();
            observerThread = null;
        }
    }
}
