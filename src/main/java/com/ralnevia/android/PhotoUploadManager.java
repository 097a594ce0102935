/*
 * Uploads a photo to one of two storage services. startUpload asks the server for an authorization
 * sign and hands the file to the Tencent upload SDK, while startUploadWithOptions fetches a sign
 * and puts the file through the Qiniu UploadManager. Each call builds a fresh instance with its
 * own random session id and remote key. It runs the request in an AsyncTask background step and
 * continues on the main thread in onPostExecute. Failures reach the listener's onErrorCode as an
 * HTTP status, or as 500 when no response was received.
 */
package com.ralnevia.android;

import android.content.Context;
import android.os.AsyncTask;

import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.nano.RemarkProtos.Sign;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.Md5Util;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.tencent.upload.log.UploadLogger;
import com.tencent.upload.network.config.NetworkConfig;
import com.tencent.upload.task.UploadTask;
import com.tencent.upload.task.UploadTaskListener;
import com.tencent.upload.task.impl.PhotoUploadTask;

import java.util.UUID;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class PhotoUploadManager implements UploadTaskListener {
    private static final String TAG = PhotoUploadManager.class.getSimpleName();

    /**
     * Static and shared by every upload. uploadWithSign replaces it when a sign's location is not
     * CN, and later uploads, CN ones included, then use the replacement.
     */
    private static UploadManager uploader = new UploadManager();

    /**
     * The bucket string is passed to setBucket only on the Tencent path; the Qiniu path does not
     * read it.
     */
    public enum PhotoType {
        PHOTO_TYPE_PROFILE("profile"),
        PHOTO_TYPE_REMARK("remark");

        private String bucket;

        PhotoType(String bucket) {
            this.bucket = bucket;
        }

        public String getBucket() {
            return bucket;
        }
    }

    public enum ServiceType {
        PHOTO_SERVICE_TYPE_TENCENT,
        PHOTO_SERVICE_TYPE_QINIU,
    }

    /**
     * Tells uploadWithSign whether to put filePath or rawBytes.
     */
    private enum UploadSource {
        UPLOAD_SOURCE_FILE_PATH,
        UPLOAD_SOURCE_RAW_BYTES,
    }

    /**
     * One object receives the Qiniu completion callback, the Tencent task callbacks, and the
     * status codes from the sign requests.
     */
    public interface UploadListener extends UpCompletionHandler, UploadTaskListener {
        void onErrorCode(int code);
    }

    private String sessionId;
    private String remoteKey;
    private String filePath;
    private Context context;
    private PhotoType photoType;
    private byte[] rawBytes;
    private UploadOptions uploadOptions;
    /**
     * Set only by the public constructor. The private constructor used by startUpload leaves it
     * null, and that Tencent path never reads it.
     */
    private UploadSource sourceType;
    private UploadListener listener;

    public PhotoUploadManager(Context context, String filePath, PhotoType photoType, UploadListener listener, UploadOptions uploadOptions) {
        this.context = context;
        this.filePath = filePath;
        this.photoType = photoType;
        this.listener = listener;
        this.sessionId = UUID.randomUUID().toString();
        // Three parts joined by "-": a hash of the username, a random 36-character UUID and a hash
        // of the current millis. The UUID makes the key differ between instances.
        this.remoteKey = Md5Util.md5(UserSession.username) + "-" + UUID.randomUUID().toString() + "-" + Md5Util.md5(String.valueOf(System.currentTimeMillis()));
        this.uploadOptions = uploadOptions;
        this.sourceType = UploadSource.UPLOAD_SOURCE_FILE_PATH;
    }

    /**
     * Leaves uploadOptions and sourceType null.
     */
    private PhotoUploadManager(Context context, String filePath, PhotoType photoType, UploadListener listener) {
        this.context = context;
        this.filePath = filePath;
        this.photoType = photoType;
        this.listener = listener;
        this.sessionId = UUID.randomUUID().toString();
        this.remoteKey = Md5Util.md5(UserSession.username) + "-" + UUID.randomUUID().toString() + "-" + Md5Util.md5(String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Called by the Tencent PhotoUploadTask, because startUploadTask passes this instance as the
     * task's listener; the call is forwarded to the caller's listener.
     */
    @Override
    public void onUploadError(int errorCode, String msg) {
        if (listener != null) {
            listener.onUploadError(errorCode, msg);
        }
    }

    @Override
    public void onStateChanged(UploadTask.UploadTaskState state) {
        if (listener != null) {
            listener.onStateChanged(state);
        }
    }

    public static void startUpload(Context context, String filePath, PhotoType photoType, UploadListener listener) {
        PhotoUploadManager uploadManager = new PhotoUploadManager(context, filePath, photoType, listener);
        uploadManager.authorizeAndUpload();
    }

    public static void startUploadWithOptions(Context context, String filePath, PhotoType photoType, UploadListener listener, UploadOptions uploadOptions) {
        PhotoUploadManager uploadManager = new PhotoUploadManager(context, filePath, photoType, listener, uploadOptions);
        uploadManager.fetchSignAndUpload();
    }

    private void authorizeAndUpload() {
        // Points the Tencent SDK's network config at the upload host from the app settings before
        // the authorization task runs.
        UploadLogger.setConfig(context, new NetworkConfig(Remark.getInstance().getUploadHost()));
        AuthorizeTask task = new AuthorizeTask();
        // The params are unused; every input comes from the enclosing instance.
        task.execute(null, null, null);
    }

    private void fetchSignAndUpload() {
        FetchSignTask task = new FetchSignTask();
        task.execute(null, null, null);
    }

    protected class AuthorizeTask extends AsyncTask<Void, Void, com.tencent.upload.UploadManager> {

        @Override
        protected com.tencent.upload.UploadManager doInBackground(Void... params) {
            return requestAuthorization(params);
        }

        @Override
        protected void onPostExecute(com.tencent.upload.UploadManager uploadManager) {
            startUploadTask(uploadManager);
        }

        protected com.tencent.upload.UploadManager requestAuthorization(Void... params) {
            com.tencent.upload.UploadManager result = null;
            Response resp = null;

            try {
                // A photoType other than these two leaves resp null and is reported as 500.
                if (photoType == PhotoType.PHOTO_TYPE_PROFILE) {
                    resp = ApiClient.create().getApi().fetchProfile();

                } else if (photoType == PhotoType.PHOTO_TYPE_REMARK) {
                    resp = ApiClient.createWithInterceptor(new TokenInterceptor(AccountUtils.getToken(context)))
                            .getApi().fetchOldRemark();
                }
            } catch (RetrofitError error) {
                // report the HTTP status of the failed request
                if (listener != null && error.getResponse() != null) {
                    // This runs in doInBackground, so the listener is called off the main thread.
                    // Because resp stays null here, a 401 failure produces onErrorCode(401)
                    // followed by onErrorCode(500).
                    listener.onErrorCode(error.getResponse().getStatus());
                }
            }

            // A null response is never parsed. It is reported only when a listener exists.
            if (resp == null) {
                // no response: report a server error
                if (listener != null) {
                    listener.onErrorCode(500);
                }

            } else {
                ProtoResponse<Sign> signResponse = new ProtoResponse<Sign>(resp);
                Sign sign = signResponse.parseBody(Sign.class);

                // authorize
                boolean authFlag = com.tencent.upload.UploadManager.authorize(
                        context.getString(R.string.upload_appid),
                        null,
                        sign.sign
                );

                // The manager is created whatever authorize returned; authFlag only changes the
                // log line, so the upload proceeds either way.
                result = new com.tencent.upload.UploadManager(context, sessionId);

                // debug log
                if (authFlag == true) {
                    Logger.debug(TAG, "authorize successfully");

                } else {
                    Logger.debug(TAG, "authorize failed");
                }
                Logger.debug(TAG, sessionId);
            }
            // A null result makes startUploadTask do nothing.
            return result;
        }

        protected void startUploadTask(com.tencent.upload.UploadManager uploadManager) {
            super.onPostExecute(uploadManager);

            if (uploadManager != null) {
                // The task uploads filePath under remoteKey into the photo type's bucket, and
                // reports progress back through this instance's callbacks.
                PhotoUploadTask uploadTask = new PhotoUploadTask(filePath, PhotoUploadManager.this);
                uploadTask.setFileId(remoteKey);
                uploadTask.setBucket(photoType.getBucket());
                uploadManager.upload(uploadTask);
            }
        }

    }

    protected class FetchSignTask extends AsyncTask<Void, Void, Sign> {

        @Override
        protected Sign doInBackground(Void... params) {
            return fetchSign(params);
        }

        @Override
        protected void onPostExecute(Sign sign) {
            uploadWithSign(sign);
        }

        /**
         * Profile signs need no token. Remark signs use UserSession.token, whereas AuthorizeTask
         * reads its token from AccountUtils.
         */
        protected Sign fetchSign(Void... params) {
            Response resp = null;
            Sign sign = null;

            try {
                if (photoType == PhotoType.PHOTO_TYPE_PROFILE) {
                    resp = ApiClient.create().getApi().fetchQnProfile();

                } else if (photoType == PhotoType.PHOTO_TYPE_REMARK) {
                    resp = ApiClient.createWithInterceptor(new TokenInterceptor(UserSession.token))
                            .getApi().fetchQnRemark();
                }
            } catch (RetrofitError error) {
                // report the HTTP status of the failed request
                if (listener != null && error.getResponse() != null) {
                    // As in requestAuthorization, a failed request is reported twice: first with
                    // its status, then as 500.
                    listener.onErrorCode(error.getResponse().getStatus());
                    error.printStackTrace();
                }
            }

            // Same rule as requestAuthorization: a null response is never parsed. It is reported
            // as 500 only when a listener exists.
            if (resp == null) {
                // no response: report a server error
                if (listener != null) {
                    listener.onErrorCode(500);
                }

            } else {
                ProtoResponse<Sign> signResponse = new ProtoResponse<Sign>(resp);
                sign = signResponse.parseBody(Sign.class);
                if (sign == null) {
                    sign = null;
                }
            }
            return sign;
        }

        /**
         * Runs on the main thread. A null sign means an error was already reported, and nothing is
         * uploaded.
         */
        protected void uploadWithSign(Sign sign) {
            super.onPostExecute(sign);

            if (sign != null) {

                // determine which upload zone to use
                if (sign.location != null && sign.location.equals("CN")) {
                    // use the default zone
                    if (sourceType == UploadSource.UPLOAD_SOURCE_FILE_PATH) {
                        // The listener doubles as the UpCompletionHandler, so Qiniu reports
                        // completion straight to the caller.
                        uploader.put(filePath, remoteKey, sign.sign, listener, uploadOptions);
                    } else {
                        uploader.put(rawBytes, remoteKey, sign.sign, listener, uploadOptions);
                    }

                } else {
                    // outside CN, upload through the upload host of the settings
                    Configuration uploader2ndDomain = new Configuration.Builder().zone(new Zone(new ServiceAddress(Remark.getInstance().getUploadHost()), null)).build();
                    uploader = new UploadManager(uploader2ndDomain);

                    if (sourceType == UploadSource.UPLOAD_SOURCE_FILE_PATH) {
                        uploader.put(filePath, remoteKey, sign.sign, listener, uploadOptions);
                    } else {
                        uploader.put(rawBytes, remoteKey, sign.sign, listener, uploadOptions);
                    }
                }
            }
        }
    }
}
