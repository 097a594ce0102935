package com.ralnevia.android.post;

import android.content.Context;

import com.ralnevia.android.RemarkPostCallback;
import com.ralnevia.android.RemarkPostManager;
import com.ralnevia.android.meta.RemarkPostInfo;

/**
 * The service's unit of work: posts one remark through RemarkPostManager, which tracks it by post
 * id until the service drops it, and reports every stage to the callback.
 */
public class RemarkPostTask {

    private final Context context;
    private final RemarkPostCallback callback;

    public RemarkPostTask(Context context, RemarkPostCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Hands the post to the shared RemarkPostManager instance. Its stages reach the callback
     * passed to the constructor.
     */
    public void execute(RemarkPostInfo postInfo) {
        RemarkPostManager.getInstance().post(context, callback, postInfo);
    }
}
