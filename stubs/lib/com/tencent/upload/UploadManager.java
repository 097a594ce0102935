// Stand-in for the Tencent upload SDK's UploadManager (no registry serves the SDK).
// It sends each task as one HTTP request to the URL of the NetworkConfig handed to
// UploadLogger.setConfig(context, config):
//   POST <uploadUrl>/<appId>/<bucket>/<fileId>
//   Authorization: <sign given to authorize>
//   Content-Type: application/octet-stream
//   body: the file's bytes
// A 2xx answer moves the task to SUCCEED; any other answer, or no config, gives
// onUploadError(HTTP status or -1, message). Callbacks come on the upload thread.
package com.tencent.upload;

import android.content.Context;

import com.tencent.upload.log.UploadLogger;
import com.tencent.upload.task.UploadTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadManager {
    private static String appId;
    private static String sign;

    private final String sessionId;

    /** Keeps the app id and the server's sign for the uploads that follow; true when a sign is given. */
    public static boolean authorize(String appId, String userId, String sign) {
        UploadManager.appId = appId;
        UploadManager.sign = sign;
        return sign != null;
    }

    public UploadManager(Context context, String sessionId) {
        this.sessionId = sessionId;
    }

    public void upload(final UploadTask task) {
        new Thread("upload-" + sessionId) {
            @Override
            public void run() {
                send(task);
            }
        }.start();
    }

    private static void send(UploadTask task) {
        if (UploadLogger.getConfig() == null) {
            task.getListener().onUploadError(-1, "no network config");
            return;
        }
        try {
            URL url = new URL(UploadLogger.getConfig().getUploadUrl() + "/" + appId + "/"
                    + task.getBucket() + "/" + task.getFileId());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", sign);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            task.getListener().onStateChanged(UploadTask.UploadTaskState.SENDING);
            try (InputStream in = new FileInputStream(task.getFilePath());
                 OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            int status = connection.getResponseCode();
            connection.disconnect();
            if (status / 100 == 2) {
                task.getListener().onStateChanged(UploadTask.UploadTaskState.SUCCEED);
            } else {
                task.getListener().onUploadError(status, "HTTP " + status);
            }
        } catch (IOException e) {
            task.getListener().onUploadError(-1, e.getMessage());
        }
    }
}
