/*
 * Gives the app's UI one entry point to the message service returned by
 * RemarkApp.getMessageService(); each forwarding method does nothing when that service is null,
 * and it prints and swallows RemoteException. Calls that may block (connect, disconnect, smile,
 * seen) run on an AsyncTask background thread, and the rest run on the caller's thread. Sending a
 * remark message first writes the chat and message rows through RemarkDbHelper, then hands a
 * PublishPayload to the service on the "chat" topic. Connection state goes out to weakly held
 * MessageEventListener objects. Failed publishes show up as notifications whose resend and delete
 * actions go to RemarkIntentService.
 */
package com.ralnevia.android.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.ralnevia.android.AccountUtils;
import com.ralnevia.android.ChatActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkApp;
import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.meta.MessageStatus;
import com.ralnevia.android.message.payload.PublishMessage;
import com.ralnevia.android.message.payload.PublishPayload;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.nano.RemarkProtos.ChatPB;
import com.ralnevia.android.nano.RemarkProtos.MessagePB;
import com.ralnevia.android.nano.RemarkProtos.Person;
import com.ralnevia.android.nano.RemarkProtos.RemarkPB;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Singleton created lazily by getInstance; because it keeps only the application context, it can
 * outlive any activity that first asked for it.
 */
public class MessageManager {
    private static MessageManager instance;
    // Held weakly: the list's row holders register themselves and are never removed.
    private Set<MessageEventListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<MessageEventListener, Boolean>());
    private Context context;
    /**
     * Last id handed out by nextNotificationId; it is static and read and written only inside that
     * synchronized static method.
     */
    private static int lastNotificationId;

    private MessageManager(Context context) {
        this.context = context;
    }

    public static MessageManager getInstance(Context context) {

        if (instance == null) {
            // The application context is stored rather than the caller's, so holding the singleton
            // does not keep an activity alive.
            instance = new MessageManager(context.getApplicationContext());
        }

        return instance;
    }

    public void connect() {
        // Connecting is skipped, not deferred, when the service is unbound or no account is logged
        // in, so callers must call again later.
        if (RemarkApp.getMessageService() != null &&
                AccountUtils.isLoggedIn(context)) {
            // The remote connect runs on a background thread, so the binder call and the service's
            // connection setup stay off the caller's thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        RemarkApp.getMessageService().connect();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute(null, null, null);
        }
    }

    public void setInteractMode(int mode) {
        if (RemarkApp.getMessageService() != null) {
            try {
                RemarkApp.getMessageService().setInteractMode(mode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * In RemarkMqttClient the callback is stored and passed to MessageDispatcher with each
     * incoming message.
     */
    public void setMessageCallback(MessageCallback callback) {
        if (RemarkApp.getMessageService() != null) {
            try {
                RemarkApp.getMessageService().setMessageCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * RemarkMqttClient records this chat id for dispatch and also replaces it itself with the chat
     * of every payload it publishes.
     */
    public void setActiveChatId(String chatId) {
        if (RemarkApp.getMessageService() != null) {
            try {
                RemarkApp.getMessageService().setActiveChatId(chatId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwarded to the service, which hands it to MessageDispatcher.cancelNotification.
     */
    public void cancelNotification(int notificationId) {
        if (RemarkApp.getMessageService() != null) {
            try {
                RemarkApp.getMessageService().cancelNotification(notificationId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The service is checked inside the background task, so calling this before the service is
     * bound does nothing.
     */
    public void disconnect() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (RemarkApp.getMessageService() != null) {
                        RemarkApp.getMessageService().disconnect();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    public void addListener(MessageEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void notifyConnected() {
        if (listeners != null) {
           // Each listener gets onConnected followed by onStatusChanged, on the caller's thread;
           // listeners already garbage-collected have dropped out of the weak set and are not
           // called.
           for (MessageEventListener listener : listeners) {
               listener.onConnected(context);
               listener.onStatusChanged();
           }
        }
    }

    public void notifyDisconnected() {
        if (listeners != null) {
            for (MessageEventListener listener : listeners) {
                listener.onDisconnected(context);
                listener.onStatusChanged();
            }
        }
    }

    public void sendRemarkMessage(Context context, String message, RemarkPB remark) {
        PublishPayload publishPayload = new PublishPayload();
        publishPayload.setType(RemarkProtos.NEW_CHAT);

        PublishMessage publishMessage = new PublishMessage();
        publishMessage.setRemarkId(remark.id);
        publishMessage.setRemarkOwnerId(remark.actor.id);
        publishMessage.setMessageType(RemarkProtos.MESSAGE_TYPE_NORMAL);
        publishMessage.setT(System.currentTimeMillis());

        // Ordering the two user ids makes both participants build the same chat id: ids 42 and 7
        // give "7_42" whichever side sends.
        long smallId = Math.min(remark.actor.id, UserSession.userId);
        long largeId = Math.max(remark.actor.id, UserSession.userId);
        publishMessage.setChatId(smallId + "_" + largeId);

        // The message id is the send time in milliseconds followed by the sender and receiver ids
        // as text; for example, time 1000, sender 7 and receiver 42 give "1000742".
        publishMessage.setMessageId(System.currentTimeMillis() +
                String.valueOf(UserSession.userId) +
                String.valueOf(remark.actor.id));
        publishMessage.setMessage(message);
        publishMessage.setFromPersonToken(UserSession.token);
        publishPayload.setMessage(publishMessage);

        MessagePB messagePB = new MessagePB();
        // The stored time is whole seconds cast to int, unlike the millisecond value sent in the
        // publish message.
        messagePB.time = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        messagePB.message = message;
        messagePB.messageId = publishMessage.getMessageId();
        messagePB.fromPerson = UserSession.person;
        messagePB.toPerson = remark.actor;
        messagePB.chatId = publishMessage.getChatId();
        messagePB.type = RemarkProtos.MESSAGE_TYPE_NORMAL;
        // The sender's own message is marked read, so it does not count as unread locally.
        messagePB.isRead = true;
        messagePB.remark = remark;

        // The chat row is upserted before the message is saved and before anything is published,
        // so the conversation exists locally even when the service is unbound and publishPayload
        // does nothing.
        RemarkDbHelper.upsertChat(context, MessageBuilder.chatWithReceiver(messagePB));

        // The message is saved with the send-failed status, and nothing in this method changes
        // that status after publishing.
        RemarkDbHelper.saveMessage(context, messagePB, MessageStatus.MESSAGE_STATUS_SEND_FAILED);

        publishPayload(publishPayload);
    }

    /**
     * Wraps the payload with MessageBuilder.createPayload and publishes it on the "chat" topic on
     * the caller's thread; when the service is unbound the payload is silently dropped.
     */
    public void publishPayload(PublishPayload payload) {
        if (RemarkApp.getMessageService() != null) {
            try {
                RemarkApp.getMessageService()
                        .publish("chat",
                                MessageBuilder.createPayload(5, null, null, null, payload, null));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing if the service is not bound.
     */
    public void unsubscribe(List<String> topics) {
        try {
            if (RemarkApp.getMessageService() != null) {
                RemarkApp.getMessageService().unsubscribe(topics);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void publishSmile(final RemarkPB myRemark) {
        // A null remark is rejected here, before the task is created, because the background code
        // reads its actor and id.
        if (RemarkApp.getMessageService() != null && myRemark != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The topic comes from RemarkUtils.getConversationId for the remark's
                        // author.
                        RemarkApp.getMessageService()
                                .publishSmile(RemarkUtils.getConversationId(myRemark.actor), myRemark.id);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute(null, null, null);
        }
    }

    public void publishSeen(final RemarkPB myRemark) {
        if (RemarkApp.getMessageService() != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // All checks run on the background thread. The service is looked up again in
                    // case it was unbound in the meantime, and nothing is sent for the user's own
                    // remarks or for remarks whose viewers already include the user.
                    if (RemarkApp.getMessageService() != null &&
                            myRemark != null &&
                            myRemark.actor != null &&
                            !UserSession.isCurrentUser(myRemark.actor) &&
                            !isViewedByMe(myRemark)) {
                        try {
                            RemarkApp.getMessageService()
                                    .publishSeen(myRemark.actor.id, myRemark.id);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    return null;
                }
            }.execute(null, null, null);
        }
    }

    /**
     * Returns an id at least two above the previous one, so the previous notification's id + 1
     * (its delete request code) is never reused; with last 100 and thread time 50 the result is
     * 102, and with thread time 500 it is 500.
     */
    private static synchronized int nextNotificationId() {
        int id = (int) SystemClock.currentThreadTimeMillis();
        if (id <= lastNotificationId + 1) {
            id = lastNotificationId + 2;
        }
        lastNotificationId = id;
        return id;
    }

    /**
     * Scans the remark's viewer list for the current user; a missing remark, viewer holder or
     * person list counts as not viewed.
     */
    private boolean isViewedByMe(RemarkPB myRemark) {
        if (myRemark != null &&
                myRemark.viewers != null &&
                myRemark.viewers.persons != null) {
            for (Person person : myRemark.viewers.persons) {
                if (UserSession.isCurrentUser(person)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public void showRetryNotification(PublishPayload publishPayload) {
        if (context != null && publishPayload != null) {
            // The notification id comes from thread CPU time, not wall time, and is moved past
            // the previous id so each failure gets its own notification and request codes.
            int notificationId = nextNotificationId();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.icon2);
            builder.setContentTitle((CharSequence) context.getString(R.string.send_fail));
            // The notification text is the failed message's own text.
            builder.setContentText(publishPayload.getMessage().getMessage());

            Intent retryIntent = new Intent(context, RemarkIntentService.class);
            retryIntent.putExtra("com.ralnevia.android.extra.action.type",
                    "com.ralnevia.android.action.republish.message");
            // Both service intents carry the whole payload and the notification id, so
            // RemarkIntentService gets the message and the notification it belongs to.
            retryIntent.putExtra("com.ralnevia.android.extra.publish.payload", publishPayload);
            retryIntent.putExtra("com.ralnevia.android.extra.notification.id", notificationId);

            // Request code notificationId for resend and notificationId + 1 for delete keep the
            // two service PendingIntents apart; with equal codes, the same target and
            // FLAG_UPDATE_CURRENT, the second would overwrite the first's extras.
            PendingIntent retryPendingIntent =
                    PendingIntent.getService(context, notificationId, retryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_send, context.getString(R.string.resend), retryPendingIntent);

            Intent cancelIntent = new Intent(context, RemarkIntentService.class);
            cancelIntent.putExtra("com.ralnevia.android.extra.action.type",
                    "com.ralnevia.android.action.cancel.message");
            cancelIntent.putExtra("com.ralnevia.android.extra.publish.payload", publishPayload);
            cancelIntent.putExtra("com.ralnevia.android.extra.notification.id", notificationId);

            PendingIntent cancelPendingIntent =
                    PendingIntent.getService(context, notificationId + 1, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_close_lighter, context.getString(R.string.delete),
                    cancelPendingIntent);

            Intent chatIntent = new Intent(context, ChatActivity.class);
            ChatPB chat = new ChatPB();
            chat.chatId = publishPayload.getMessage().getChatId();
            // The chat partner is looked up from the stored chat id, so ChatActivity receives a
            // chat with its counterpart filled in.
            chat.chatWith = RemarkDbHelper.personFromChatId(context, chat.chatId);
            chat.time = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

            chatIntent.putExtra("mqtt_chat_extra", chat);
            chatIntent.putExtra("notification_id_extra", notificationId);

            // Sharing notificationId with the resend action's request code does not clash, because
            // activity and service PendingIntents are distinct even with equal codes.
            PendingIntent chatPendingIntent =
                    PendingIntent.getActivity(context,
                            notificationId,
                            chatIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(chatPendingIntent);
            // Auto-cancel is off, so tapping the body leaves the notification in place;
            // ChatActivity receives the notification id alongside the chat.
            builder.setAutoCancel(false);
            // Green light, on for 150 ms and off for 850 ms.
            builder.setLights(Color.GREEN, 150, 850);
            builder.setDefaults(3);

            // Posting under a fresh id makes repeated failures stack as separate notifications
            // instead of replacing one another.
            NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        }
    }

    /**
     * Connection-state callbacks; notifyConnected and notifyDisconnected call them on the caller's
     * thread, each followed by onStatusChanged.
     */
    public interface MessageEventListener {

        void onStatusChanged();

        void onConnected(Context context);

        void onDisconnected(Context context);
    }
}
