/*
 * Posts a remark in stages: prepare the media, upload the cover photo, upload the video for video
 * remarks, then send the post request. After withContext, withCallback and withPostInfo, start()
 * runs MediaProcessTask in the background. The task either takes the existing photo path or writes
 * the bitmap to a temporary WebP file; in the second case it also waits for video compression and
 * sizes the progress weights. Its onPostExecute calls uploadMedia, and the upload's complete()
 * either posts an image remark or uploads the video and then posts both keys. handleResponse saves
 * the returned remark locally, marks the post successful and notifies RemarkPostCallback, while
 * every upload or request error goes through reportFailure.
 */
package com.ralnevia.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;

import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.FFmpegUtils;
import com.ralnevia.android.util.FileUtils;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.MediaUrlHelper;
import com.ralnevia.android.util.RemarkDbHelper;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;
import com.tencent.upload.task.UploadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One instance serves as photo-upload progress handler, cancellation signal, upload listener and
 * Retrofit callback, so all of those events land in the methods below.
 */
public class RemarkPoster implements UpCancellationSignal, UpProgressHandler, PhotoUploadManager.UploadListener, Callback {

    /**
     * Prepares the file to upload on a background thread and reports each stage on the UI thread
     * through onProgressUpdate.
     */
    protected class MediaProcessTask extends AsyncTask<Void, Integer, File> {

        /**
         * onProgressUpdate maps these codes to callbacks: 0 to onPostStarted, 1 to
         * onCompressProgress, 2 to onCompressFinished.
         */
        private static final int PROGRESS_START = 0;
        private static final int PROGRESS_COMPRESSING = 1;
        private static final int PROGRESS_COMPRESSED = 2;

        private Context context;
        private Bitmap bitmap;

        public MediaProcessTask(Bitmap bitmap, Context context) {
            this.bitmap = bitmap;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.debug(TAG, "onPreExecute");
        }

        @Override
        protected File doInBackground(Void... params) {
            File file = null;
            // An existing photo is used as-is: start and finished are reported at once, and the
            // weights keep their current values.
            if (postInfo != null && postInfo.getPhoto() != null) {
                publishProgress(PROGRESS_START);
                file = new File(postInfo.getPhoto());
                publishProgress(PROGRESS_COMPRESSED);
            } else {
                // Writes the bitmap as WebP at quality 90 with the platform encoder on API 14 and
                // up, and through FFmpegUtils on older versions.
                file = FileUtils.createTempFile(context, true);
                FileOutputStream stream = null;
                try {
                    stream = new FileOutputStream(file);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        bitmap.compress(Bitmap.CompressFormat.WEBP, 90, stream);
                    } else {
                        FFmpegUtils.saveBitmapAsWebP(bitmap, file.getAbsolutePath());
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (postInfo != null) {
                    // Set before onPostStarted is published, so the callback already sees the new
                    // path.
                    postInfo.setPhoto(file.getAbsolutePath());
                    publishProgress(PROGRESS_START);
                    if (postInfo.getSendTo().getPersons() != null && postInfo.getSendTo().getPersons().length > 0) {
                        postInfo.setPhoto(file.getAbsolutePath());
                    }

                    if (postInfo.getType() == RemarkProtos.REMARK_VIDEO) {
                        ImageCompressor task = ImageCompressor.getInstance(context);
                        Logger.debug(TAG, "check to compress video");
                        if (callback != null) {
                            callback.onCompressStart(postInfo);
                        }

                        // Polls every 500 ms until ImageCompressor stops reporting this video as
                        // compressing, publishing a compressing update on each pass.
                        Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                        while (task.isCompressing(postInfo.getVideo())) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            publishProgress(PROGRESS_COMPRESSING);
                        }
                        Logger.debug(TAG, "compress finish");

                        // The compressed output replaces the video path only when the compressor
                        // has one; otherwise the original video is uploaded.
                        if (task.getCompressedPath(postInfo.getVideo()) != null) {
                            postInfo.setVideo(task.getCompressedPath(postInfo.getVideo()));
                        }
                        publishProgress(PROGRESS_COMPRESSED);
                    }

                    // Runs after compression, so the weights come from the sizes of the files
                    // actually uploaded.
                    computeProgressWeights();

                }
            }
            return file;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            switch (progress[0]) {
                case PROGRESS_START:
                    if (callback != null) {
                        callback.onPostStarted(postInfo);
                    }
                    break;
                case PROGRESS_COMPRESSING:
                    if (callback != null) {
                        callback.onCompressProgress(postInfo);
                    }
                    break;
                case PROGRESS_COMPRESSED:
                    if (callback != null) {
                        callback.onCompressFinished(postInfo);
                    }
                    break;
            }
        }

        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);
            if (file != null) {
                postInfo.setPhoto(file.getAbsolutePath());
                uploadMedia();
            }
        }
    }

    private static final String TAG = RemarkPoster.class.getSimpleName();

    private Context context;
    private RemarkPostInfo postInfo;
    /**
     * May be null; every report checks it before calling.
     */
    private RemarkPostCallback callback;

    /**
     * Photo uploads send progress to this.progress and poll this.isCancelled.
     */
    private UploadOptions qiniuUploader = new UploadOptions(null, null, false, this, this);
    private UploadOptions videoUploader = new UploadOptions(null, null, true,
            new UpProgressHandler() {
                @Override
                public void progress(String s, double v) {
                    if (callback != null) {
                        // Video progress starts where the photo share ends. Example: a 100 KB
                        // cover and a 900 KB video give photoWeight 0.09 and videoWeight 0.81, so
                        // a video half done reports 0.09 + 0.405 = 0.495.
                        callback.onPostProgress(postInfo, photoWeight + videoWeight * v);
                    }
                }
            }, this);

    /**
     * Read by the uploader through isCancelled; a true value asks it to stop.
     */
    private boolean cancelled = false;

    /**
     * Fractions of the progress bar assigned to the photo and the video upload. The defaults (0.9
     * and 0) fit an image-only post; computeProgressWeights resets them for video.
     */
    private double photoWeight = 0.9;
    private double videoWeight = 0.0;
    private double baseProgress = 0.1;

    public static RemarkPoster create() {
        return new RemarkPoster();
    }

    public RemarkPoster withContext(Context context) {
        this.context = context;
        return this;
    }

    public RemarkPoster withCallback(RemarkPostCallback callback) {
        this.callback = callback;
        return this;
    }

    public RemarkPoster withPostInfo(RemarkPostInfo postInfo) {
        this.postInfo = postInfo;
        return this;
    }

    /**
     * postInfo and context must already be set, since the bitmap is read here. On API 11 and up
     * the thread-pool executor is used so the task does not queue behind other serial AsyncTasks.
     */
    public void start() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new MediaProcessTask(postInfo.getBitmap(), context).executeOnExecutor(MediaProcessTask.THREAD_POOL_EXECUTOR,
                    null, null, null);
        } else {
            new MediaProcessTask(postInfo.getBitmap(), context).execute(null, null, null);
        }
    }

    private void uploadMedia() {
        // Does nothing for a post already marked successful, so a second call cannot post it
        // again.
        if (postInfo != null && postInfo.getStatus() != RemarkPostStatus.REMARK_POST_STATUS_SUCCESS) {
            if (postInfo.getPhoto() != null) {
                // When the configured service matches, the upload is given qiniuUploader, so
                // progress and cancellation reach this object; otherwise the plain upload call is
                // used.
                if (AppConfig.photoServiceType == PhotoUploadManager.ServiceType.PHOTO_SERVICE_TYPE_QINIU) {
                    PhotoUploadManager.startUploadWithOptions(context, postInfo.getPhoto(),
                            PhotoUploadManager.PhotoType.PHOTO_TYPE_REMARK, this, qiniuUploader);
                } else {
                    PhotoUploadManager.startUpload(context, postInfo.getPhoto(),
                            PhotoUploadManager.PhotoType.PHOTO_TYPE_REMARK, this);
                }
            } else {
                // No photo yet: the task runs again, creates the file from the bitmap and calls
                // uploadMedia again from onPostExecute.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    new MediaProcessTask(postInfo.getBitmap(), context).executeOnExecutor(MediaProcessTask.THREAD_POOL_EXECUTOR,
                            null, null, null);
                } else {
                    new MediaProcessTask(postInfo.getBitmap(), context).execute(null, null, null);
                }
            }
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void progress(String s, double v) {
        // Scales photo progress into its share; for an image post, halfway reports 0.45.
        reportProgress(photoWeight * v);
    }

    @Override
    public void onErrorCode(int i) {
        reportFailure();
    }

    @Override
    public void onUploadError(int i, String msg) {
        reportFailure();
    }

    @Override
    public void onStateChanged(UploadTask.UploadTaskState uploadTaskState) {

    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject jsonObject) {
        MediaUrlHelper.cacheFileWithHost(context, key, info, "!1080webp",
                postInfo.getPhoto());

        if (postInfo.getType() == RemarkProtos.REMARK_IMAGE) {
            if (info != null && info.isOK()) {
                postPhotoRemark(key);
            } else {
                reportFailure();
            }
        } else {
            final String photoKey = key;
            PhotoUploadManager.startUploadWithOptions(context, postInfo.getVideo(),
                    PhotoUploadManager.PhotoType.PHOTO_TYPE_REMARK,
                    new PhotoUploadManager.UploadListener() {
                        // Errors in the video upload are reported as a failure of the post.
                        @Override
                        public void onErrorCode(int i) {
                            reportFailure();
                        }

                        @Override
                        public void onUploadError(int i, String s) {
                            reportFailure();
                        }

                        @Override
                        public void onStateChanged(UploadTask.UploadTaskState uploadTaskState) {

                        }

                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject jsonObject) {
                            // Called before the result is checked, as is the cover caching above.
                            MediaUrlHelper.loadFileWithHost(context, key, info, postInfo.getVideo());
                            if (info != null && info.isOK()) {
                                postRemark(photoKey, key);
                            } else {
                                reportFailure();
                            }
                        }
                    },
                    videoUploader);
        }
    }

    /**
     * Sends the post request with both media keys and the current time in seconds; this object's
     * success or failure receives the reply.
     */
    private void postRemark(String coverKey, String videoKey) {
        // publish remark
        ApiClient remarkRestClient = ApiClient.createWithInterceptor(
                new TokenInterceptor(UserSession.token));
        remarkRestClient.getApi().postRemark(postInfo.getThing(), postInfo.getMessage(),
                coverKey, postInfo.getType(), videoKey,
                postInfo.getSendTo().getFeedFlag(),
                postInfo.getSendTo().joinPersonIds(),
                postInfo.getFrom(),
                postInfo.getChannel(),
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
                this);
    }

    /**
     * Same request as postRemark, without a video key.
     */
    private void postPhotoRemark(String key) {
        ApiClient remarkRestClient = ApiClient.createWithInterceptor(
                new TokenInterceptor(UserSession.token));
        remarkRestClient.getApi().postRemark(postInfo.getThing(), postInfo.getMessage(), key,
                postInfo.getType(), null,
                postInfo.getSendTo().getFeedFlag(),
                postInfo.getSendTo().joinPersonIds(),
                postInfo.getFrom(),
                postInfo.getChannel(),
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
                this);
    }

    @Override
    public void success(Object result, Response r) {
        handleResponse((Response) result, r);
    }

    public void handleResponse(Response result, Response r) {
        // A null body reports nothing. Progress 1 is reported before parsing, even if the body
        // then yields no remark.
        if (result != null) {
            RemarkProtos.RemarkPB remarkPB = new ProtoResponse<RemarkProtos.RemarkPB>(result).parseBody(RemarkProtos.RemarkPB.class);
            reportProgress(1);
            if (remarkPB != null) {
                // Before saving, the author is set to the session's person, and posts not sent to
                // the feed get expired set to -1.
                remarkPB.actor = UserSession.person;
                if (postInfo != null && postInfo.getSendTo() != null && !postInfo.getSendTo().isFeed()) {
                    remarkPB.expired = -1;
                }
                RemarkDbHelper.saveRemarks(context, new RemarkProtos.RemarkPB[]{remarkPB});

                if (postInfo != null) {
                    postInfo.setStatus(RemarkPostStatus.REMARK_POST_STATUS_SUCCESS);
                }

                // Only feed posts are broadcast as newly created models.
                if (postInfo != null && postInfo.getSendTo().isFeed()) {
                    ModelBroadcaster.sendCreate(context, remarkPB);
                }

                if (callback != null) {
                    callback.onPostSuccess(postInfo, remarkPB);
                }

                Analytics.sendEvent(Analytics.AnalyticsCategory.ANALYTICS_CATEGORY_REMARK,
                        Analytics.AnalyticsAction.ANALYTICS_ACTION_CREATE);
                if (postInfo != null) {
                }

            } else {
                Logger.debug(TAG, "on return data");
            }
        }
    }

    @Override
    public void failure(RetrofitError error) {
        reportFailure();
    }

    private void reportProgress(double p) {
        if (callback != null) {
            callback.onPostProgress(postInfo, p);
        }
    }

    /**
     * Failure is reported only when a callback is registered; without one, the status is left
     * unchanged.
     */
    private void reportFailure() {
        if (callback != null && postInfo != null) {
            postInfo.setStatus(RemarkPostStatus.REMARK_POST_STATUS_FAILED);
            callback.onPostFailed(postInfo);
        }
    }

    // splits the upload share of the progress between cover and video by file size
    private void computeProgressWeights() {
        if (postInfo != null) {
            if (postInfo.getType() == RemarkProtos.REMARK_VIDEO) {
                File videoFile = new File(postInfo.getVideo());
                File coverFile = new File(postInfo.getPhoto());
                // Example: a 200 KB cover and an 800 KB video give 200/1000 × 0.9 = 0.18 for the
                // photo and 0.72 for the video.
                photoWeight = ((double)coverFile.length()) / (videoFile.length() + coverFile.length()) * 0.9f;
                videoWeight = 0.9 - photoWeight;

                baseProgress = 0.1;
            } else if (postInfo.getType() == RemarkProtos.REMARK_IMAGE) {
                photoWeight = 0.9;
                videoWeight = 0;

                baseProgress = 0.1;
            }
        }
    }

}
