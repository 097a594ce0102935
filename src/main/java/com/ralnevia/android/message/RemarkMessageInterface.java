/*
 * Declares what callers can ask of the push service's binder: connection control, topic
 * subscription, publishing, seen and smile events, notification and chat state, and registering a
 * MessageCallback. The Stub gives the service's binder its descriptor and local lookup.
 */
package com.ralnevia.android.message;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.ralnevia.android.message.payload.MessagePayload;

import java.util.List;

/**
 * The push service's binder interface, written as the AIDL compiler would write it. The service
 * runs in the app's own process, so asInterface always hands back the local object.
 */
public interface RemarkMessageInterface extends IInterface {

    int getPid() throws RemoteException;

    int getRandomNumber() throws RemoteException;

    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException;

    void connect() throws RemoteException;

    void disconnect() throws RemoteException;

    void subscribe(List<String> topics) throws RemoteException;

    void unsubscribe(List<String> topics) throws RemoteException;

    void publish(String topic, MessagePayload payload) throws RemoteException;

    boolean isConnected() throws RemoteException;

    void setInteractMode(int mode) throws RemoteException;

    void setActiveChatId(String chatId) throws RemoteException;

    void setMessageCallback(MessageCallback cb) throws RemoteException;

    void cancelNotification(int notificationId) throws RemoteException;

    boolean isPublishPending(String messageId) throws RemoteException;

    void publishSeen(long remarkOwnerId, String remarkId) throws RemoteException;

    void publishSmile(String chatTopic, String remarkId) throws RemoteException;

    abstract class Stub extends Binder implements RemarkMessageInterface {
        private static final String DESCRIPTOR = "com.ralnevia.android.message.RemarkMessageInterface";

        public Stub() {
            // Registering under DESCRIPTOR is what lets queryLocalInterface find this object in
            // asInterface.
            attachInterface(this, DESCRIPTOR);
        }

        public static RemarkMessageInterface asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // For a binder living in this process, queryLocalInterface returns the object attached
            // under DESCRIPTOR. For a binder from another process it returns null, so asInterface
            // does too.
            return (RemarkMessageInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
