package com.ralnevia.android.api;

import android.os.Parcelable;

/**
 * BroadcastReceiver callback for Remark model.
 */
public interface ModelListener<T extends Parcelable> {

    /**
     * Listens model updates.
     */
    void onUpdate(T object);

    /**
     * Listens model creation.
     */
    void onCreate(T object);

    /**
     * Listens model deletion.
     */
    void onDelete(T object);

    /**
     * Model broadcaster use this method to determine which type of object to receive.
     */
    Class<T> getModelClass();
}
