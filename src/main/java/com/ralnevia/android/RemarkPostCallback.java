/*
 * Callbacks through which RemarkPoster reports the stages of posting a remark: start, upload
 * progress as a fraction that reaches 1 on success, video compression start, progress and finish,
 * and final success with the server's remark or failure.
 */
package com.ralnevia.android;

import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.nano.RemarkProtos;

public interface RemarkPostCallback {

    public void onPostStarted(RemarkPostInfo remarkPostInfo);
    public void onPostProgress(RemarkPostInfo remarkPostInfo, double progress);
    public void onPostSuccess(RemarkPostInfo remarkPostInfo, RemarkProtos.RemarkPB remark);
    public void onCompressStart(RemarkPostInfo remarkPostInfo);
    public void onCompressProgress(RemarkPostInfo remarkPostInfo);
    public void onCompressFinished(RemarkPostInfo remarkPostInfo);
    public void onPostFailed(RemarkPostInfo remarkPostInfo);
}
