// Stand-in for the Tencent upload SDK's UploadTask: one file to upload under a bucket and file id.
package com.tencent.upload.task;

public abstract class UploadTask {

    public enum UploadTaskState {
        SENDING,
        SUCCEED,
    }

    private final String filePath;
    private final UploadTaskListener listener;
    private String fileId;
    private String bucket;

    protected UploadTask(String filePath, UploadTaskListener listener) {
        this.filePath = filePath;
        this.listener = listener;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileId() {
        return fileId;
    }

    public String getBucket() {
        return bucket;
    }

    public UploadTaskListener getListener() {
        return listener;
    }
}
