package com.ralnevia.android.api;

import com.google.protobuf.nano.android.ParcelableMessageNano;

/**
 * RemarkListener defines callbacks methods for Remark specific actions. Implement this
 * listener interface when it's necessary to know what happened to Remark.
 */
public interface RemarkListener<T extends ParcelableMessageNano> {

    /**
     * Called when the specified remark object is updated.
     *
     * @param object updated object, could be {@code null}
     */
    void onUpdate(T object);

    /**
     * Called when the specified remark object is created.
     */
    void onCreated(T object);

    /**
     * Called when the specified remark object is deleted.
     *
     * @param object deleted object
     */
    void onDelete(T object);

    /**
     * Called before a request is sent.
     */
    void onRequestStart();

    /**
     * Called when a request fails or the server rejects it.
     */
    void onFailure();
}
