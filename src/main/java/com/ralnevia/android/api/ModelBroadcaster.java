/*
 * Routes create, update and delete events for Parcelable model objects within the process through
 * LocalBroadcastManager. The static send methods wrap an object in an intent under one extra key.
 * The single registered instance receives all three actions and calls each listener whose model
 * class matches the object's runtime type. Listeners are keyed by model class, and destroy must be
 * called to unregister the receiver, after which getInstance builds a fresh instance with no
 * listeners.
 */
package com.ralnevia.android.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevia.android.message.payload.SmileResponsePayload;

import java.util.HashMap;
import java.util.Map;

/**
 * Broadcaster for Remark model operations. Other event/action notifications are not supported.
 */
public class ModelBroadcaster extends BroadcastReceiver {
    private static ModelBroadcaster INSTANCE;
    private static final String TAG = ModelBroadcaster.class.getSimpleName();
    private HashMap<Class, ModelListener> receivers = new HashMap<>();

    protected Context context;

    private ModelBroadcaster(Context context) {
        // Only the application context is kept, so the long-lived singleton never holds an
        // Activity.
        this.context = context.getApplicationContext();
        IntentFilter intentFilter = new IntentFilter("api.operation.receiver.action.update");
        intentFilter.addAction("api.operation.receiver.action.delete");
        intentFilter.addAction("api.operation.receiver.action.create");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    /**
     * Register the receiver to listen model operation on objects of its {@link ModelListener#getModelClass()} class.
     */
    public void register(ModelListener receiver) {
        if (receiver != null) {
            // One listener per model class: registering a second one for the same class replaces
            // the first.
            receivers.put(receiver.getModelClass(), receiver);
        }
    }

    /**
     * Unregister the receiver {@link ModelBroadcaster#register(ModelListener)}
     */
    public void unregister(ModelListener receiver) {
        if (receiver != null) {
            // Removes whatever listener is stored for that class, even if it is a different
            // instance from the one passed.
            receivers.remove(receiver.getModelClass());
        }
    }

    public static ModelBroadcaster getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ModelBroadcaster(context.getApplicationContext());
        }
        return INSTANCE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // A missing extra yields null, and isInstance(null) is false, so no listener is called for
        // it.
        Parcelable extra = intent.getParcelableExtra("api.operation.receiver.extra");
        switch (action) {
            case "api.operation.receiver.action.update":
                for (Map.Entry<Class, ModelListener> entry : receivers.entrySet()) {
                    // isInstance also matches subclasses, so a listener keyed by a superclass
                    // receives its subtypes.
                    if (entry.getKey().isInstance(extra)) {
                        entry.getValue().onUpdate(extra);
                    }
                }
                break;
            case "api.operation.receiver.action.delete":
                for (Map.Entry<Class, ModelListener> entry : receivers.entrySet()) {
                    if (entry.getKey().isInstance(extra)) {
                        entry.getValue().onDelete(extra);
                    }
                }
                break;
            case "api.operation.receiver.action.create":
                for (Map.Entry<Class, ModelListener> entry : receivers.entrySet()) {
                    if (entry.getKey().isInstance(extra)) {
                        entry.getValue().onCreate(extra);
                    }
                }
                break;
        }
    }

    public static <U extends Parcelable> void sendUpdate(Context context, U object) {
        Intent intent = new Intent("api.operation.receiver.action.update");
        intent.putExtra("api.operation.receiver.extra", object);
        // sendBroadcast is asynchronous; listeners run later on the main thread, not inside this
        // call.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A smile's answer goes to the chat's listeners as an update of its payload.
     */
    public static void sendSmileResponse(Context context, SmileResponsePayload payload) {
        // Reaches listeners whose model class matches SmileResponsePayload, through their
        // onUpdate.
        sendUpdate(context, payload);
    }

    public static <U extends Parcelable> void sendDelete(Context context, U object) {
        Intent intent = new Intent("api.operation.receiver.action.delete");
        intent.putExtra("api.operation.receiver.extra", object);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static <U extends Parcelable> void sendCreate(Context context, U object) {
        Intent intent = new Intent("api.operation.receiver.action.create");
        intent.putExtra("api.operation.receiver.extra", object);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Must be explicitly called to release resources otherwise memory leaking.
     */
    public void destroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        // Clearing the singleton makes the next getInstance register a new receiver with an empty
        // listener map.
        INSTANCE = null;
    }
}
