package com.ralnevia.android.message;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.ralnevia.android.R;
import com.ralnevia.android.message.payload.MessagePayload;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One incoming push, run on the service's message thread: handle stores it, notifyClient hands it
 * to the registered callback, and while it is still pending a notification is built and shown.
 */
public abstract class BaseMessage {

    protected Context context;
    protected int notificationId;
    protected Notification notification;
    /**
     * Whether the push still waits to be shown as a notification; a handler clears it once the
     * push needs none or has reached an open screen.
     */
    protected boolean pending = true;

    private MessageCallback messageCallback;
    private int interactiveMode;
    private String jsonString;
    private JSONObject jsonBody;
    private MessagePayload payload;

    /**
     * A body that is not valid JSON leaves jsonBody null. getType then gives 0, and getJsonBody
     * gives null to the subclass.
     */
    public BaseMessage(Context context, MessageCallback messageCallback, int interactiveMode, String jsonString) {
        this.context = context;
        this.messageCallback = messageCallback;
        this.interactiveMode = interactiveMode;
        this.jsonString = jsonString;
        try {
            jsonBody = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public abstract void handle();

    public abstract void notifyClient();

    public abstract void createNotification();

    /**
     * handle runs first because it decides pending. notifyClient runs in every case, and the
     * notification only while still pending.
     */
    public void execute() {
        handle();
        notifyClient();
        if (pending) {
            createNotification();
            // A subclass may leave notification null to show nothing even while pending.
            if (notification != null) {
                // Posting again under the same notificationId replaces the shown notification
                // instead of adding one.
                NotificationManagerCompat.from(context).notify(notificationId, notification);
            }
        }
    }

    protected NotificationCompat.Builder getNotificationBuilder() {
        // Auto-cancel removes the notification once it is tapped.
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon2)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
    }

    public int getType() {
        // optInt gives 0 when "type" is absent or not a number, the same as an unparsed body.
        return jsonBody != null ? jsonBody.optInt("type") : 0;
    }

    public JSONObject getJsonBody() {
        return jsonBody;
    }

    public String getJsonString() {
        return jsonString;
    }

    public Context getContext() {
        return context;
    }

    public MessageCallback getMessageCallback() {
        return messageCallback;
    }

    public int getInteractiveMode() {
        return interactiveMode;
    }

    public MessagePayload getPayload() {
        return payload;
    }

    public void setPayload(MessagePayload payload) {
        this.payload = payload;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }
}
