/*
 * Runs video transcodes in the background, one AsyncTask per source path, and lets callers poll by
 * that path whether the job is running and where a successful output went. A process-wide instance
 * keeps a map from input path to its latest task: compress registers and starts a task, and
 * getCompressedPath returns its output only after that task has finished with success. Each task
 * writes to a new output file, optionally scaled to 568 by 320 with a bitmap and text passed
 * along, and hands a successful file to ShortcutHelper.scanMediaFile.
 */
package com.ralnevia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;

import com.ralnevia.android.util.FFmpegUtils;
import com.ralnevia.android.util.FileUtils;
import com.ralnevia.android.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ImageCompressor {

    private static final String TAG = ImageCompressor.class.getSimpleName();
    private static ImageCompressor instance;

    /**
     * Keyed by input path; compressing the same path again replaces the earlier entry, so queries
     * then see only the newest task.
     */
    private Map<String, CompressTask> compressTasks = new HashMap<String, CompressTask>();

    private Context context;
    
    private ImageCompressor(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call without synchronisation; the context from that first
     * call is kept for every later task.
     */
    public static ImageCompressor getInstance(Context context){
        if(instance == null){
            instance = new ImageCompressor(context);
        }
        return instance;
    }
    
    public void compress(String filePath, Bitmap bitmap, boolean isVideoZoomHalf, String watermark){
        CompressTask task = CompressTask.create(context, filePath, bitmap, isVideoZoomHalf, watermark);
        compressTasks.put(filePath, task);
        task.start();
    }
    
    /**
     * Returns null while the task is running, while it is still pending, when no task exists for
     * the path, or when it finished with a failure.
     */
    public String getCompressedPath(String filePath){
        String path = null;
        if(filePath != null && !isCompressing(filePath)){
            CompressTask task = compressTasks.get(filePath);
            if(task != null && task.getStatus() == AsyncTask.Status.FINISHED && task.getResult() == CompressResult.COMPRESS_RESULT_SUCCESS){
                path = task.getOutPath();
            }
        }
        return path;
    }

    public boolean isCompressing(String filePath){
        Logger.debug(TAG, "isCompressing " + filePath);
        boolean compressing = false;
        if(filePath != null){
            CompressTask task = compressTasks.get(filePath);
            if(task != null && task.getStatus() == AsyncTask.Status.RUNNING){
                compressing = true;
            }
        }
        return compressing;
    }

    public interface CompressListener{
        void onCompressFinished(String filePath, CompressResult result);
    }

    enum CompressResult{
        COMPRESS_RESULT_SUCCESS,
        COMPRESS_RESULT_FAILED,
    }

    public static class CompressTask extends AsyncTask<Void, Void, CompressResult>{

        private Context context;
        private String inPath;
        private Bitmap doodleBitmap;
        private String outPath;
        private CompressListener listener;
        /**
         * Stays FAILED until onPostExecute stores the background result, so a read before
         * completion reports failure.
         */
        private CompressResult result = CompressResult.COMPRESS_RESULT_FAILED;
        private long startTime;
        private boolean resize;
        private String text;

        public String getOutPath() {
            return outPath;
        }

        /**
         * The output file is created when the task is constructed, before it runs, so its path is
         * known even if the transcode later fails.
         */
        public CompressTask(Context context, String inPath, Bitmap doodleBitmap, boolean resize, String text) {
            this.context = context;
            this.inPath = inPath;
            this.doodleBitmap = doodleBitmap;
            this.outPath = FileUtils.createOutputFile(context).getAbsolutePath();
            this.resize = resize;
            this.text = text;
        }

        @Override
        protected CompressResult doInBackground(Void... voids) {
            startTime = System.currentTimeMillis();
            Logger.debug(TAG, "compress start");

            int width = resize ? 568: -1;
            int height = resize ? 320: -1;
            // A zero return from transcodeVideo counts as success; any other value is a failure.
            int result = FFmpegUtils.transcodeVideo(context, inPath, outPath, width, height, doodleBitmap, text);
            if(result == 0){
                ShortcutHelper.scanMediaFile(context, new File(outPath));
                return CompressResult.COMPRESS_RESULT_SUCCESS;
            }else{
                return CompressResult.COMPRESS_RESULT_FAILED;
            }
        }

        @Override
        protected void onPostExecute(CompressResult result) {
            super.onPostExecute(result);
            this.result = result;
            if(listener != null){
                listener.onCompressFinished(outPath, result);
            }
            Logger.debug(TAG, "compress finished, duration "
                    + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - startTime) + " seconds");
        }

        /**
         * From Honeycomb on, the thread-pool executor lets several transcodes run in parallel
         * instead of queuing on the serial default executor.
         */
        public void start(){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
            } else {
                execute(null, null, null);
            }
        }

        public static CompressTask create(Context context, String inPath, Bitmap doodleBitmap, boolean resize, String text){
            return new CompressTask(context, inPath, doodleBitmap, resize, text);
        }

        public CompressResult getResult() {
            return result;
        }
    }
}
