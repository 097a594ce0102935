package com.ralnevia.android.api;

/**
 * The answer of a request made through {@link RemarkRequests}: the parsed body, or a failure.
 * Both do nothing here; callers override what they need.
 */
public class ResultCallback<T> {

    /**
     * RemarkRequests calls this only with a parsed, non-null body.
     */
    public void onSuccess(T data) {
    }

    public void onFailure() {
    }
}
