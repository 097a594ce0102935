// Stand-in for the Tencent upload SDK's photo task: a picture file to upload.
package com.tencent.upload.task.impl;

import com.tencent.upload.task.UploadTask;
import com.tencent.upload.task.UploadTaskListener;

public class PhotoUploadTask extends UploadTask {

    public PhotoUploadTask(String filePath, UploadTaskListener listener) {
        super(filePath, listener);
    }
}
