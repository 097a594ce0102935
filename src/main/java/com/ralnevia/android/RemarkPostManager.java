/*
 * Keeps one process-wide manager that builds a RemarkPoster from a context, callback and post
 * info, starts it, and remembers it under the post's id. isPosting and cancel look the task up by
 * that same id.
 */
package com.ralnevia.android;

import android.content.Context;

import com.ralnevia.android.meta.RemarkPostInfo;

import java.util.WeakHashMap;

/**
 * Starts remark post tasks and keeps track of the running ones by post id.
 */
public class RemarkPostManager {

    private static final RemarkPostManager instance = new RemarkPostManager();

    public static RemarkPostManager getInstance(){
        return instance;
    }

    /**
     * Keyed by post id; posting again with the same id replaces the earlier entry.
     */
    private WeakHashMap<String, RemarkPoster> tasks = new WeakHashMap<>();

    public void post(Context context, RemarkPostCallback callback, RemarkPostInfo remarkPostInfo){
        RemarkPoster remarkPostTask = RemarkPoster.create()
                .withContext(context)
                .withCallback(callback)
                .withPostInfo(remarkPostInfo);

        tasks.put(remarkPostInfo.getPostId(), remarkPostTask);
        remarkPostTask.start();
    }

    public boolean isPosting(RemarkPostInfo remarkPostInfo) {
        // A null info yields false rather than throwing.
        return remarkPostInfo != null && tasks.get(remarkPostInfo.getPostId()) != null;
    }

    public void cancel(RemarkPostInfo remarkPostInfo){
        // Only the tracking entry is removed, after which isPosting is false; the info must be
        // non-null here.
        tasks.remove(remarkPostInfo.getPostId());
    }
}
