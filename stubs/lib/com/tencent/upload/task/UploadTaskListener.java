// Stand-in for the Tencent upload SDK's task listener: an error, or a change of the task's state.
package com.tencent.upload.task;

public interface UploadTaskListener {

    void onUploadError(int errorCode, String msg);

    void onStateChanged(UploadTask.UploadTaskState state);
}
