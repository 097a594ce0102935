package com.ralnevia.android.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ralnevia.android.message.payload.MessagePayload;

/**
 * The binder callback through which the push service hands an incoming payload to the screen
 * that registered it, written as the AIDL compiler would write it (in-process only).
 */
public interface MessageCallback extends IInterface {

    void onMessage(MessagePayload payload) throws RemoteException;

    /**
     * Names the registered listener, for the service's log.
     */
    String getName() throws RemoteException;

    /**
     * Adds no methods; Stub implements it so a Stub can be passed where a Listener is wanted.
     */
    interface Listener extends MessageCallback {
    }

    abstract class Stub extends Binder implements Listener {
        /**
         * Callers must ask queryLocalInterface with this same string to get the object back.
         */
        private static final String DESCRIPTOR = "com.ralnevia.android.message.MessageCallback";

        public Stub() {
            // Makes queryLocalInterface(DESCRIPTOR) return this object, so an in-process caller
            // calls it directly.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
