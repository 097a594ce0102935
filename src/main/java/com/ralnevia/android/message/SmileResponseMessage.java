/*
 * Handles the answer to a sent smile. handle() parses the JSON into a SmileResponsePayload,
 * applies it to the database and wraps it in a MessagePayload. If a RetryScheduler was given
 * through setPublishRetry, handle() also cancels the retry under the payload's retry key.
 * notifyClient() always clears pending and forwards the payload only in interactive mode 5, and no
 * notification is built.
 */
package com.ralnevia.android.message;

import android.content.Context;
import android.os.RemoteException;

import com.ralnevia.android.message.payload.MessagePayload;
import com.ralnevia.android.message.payload.SmileResponsePayload;
import com.ralnevia.android.util.RemarkDbHelper;
import com.google.gson.Gson;

public class SmileResponseMessage extends BaseMessage {
    private static final String tag = SmileResponseMessage.class.getSimpleName();
    /**
     * Optional and null by default; it must be set before handle() for the retry to be cancelled.
     */
    private RetryScheduler publishRetry;

    public SmileResponseMessage(Context context, MessageCallback messageCallback, int interactiveMode, String jsonBody) {
        super(context, messageCallback, interactiveMode, jsonBody);
    }

    @Override
    public void handle() {
        SmileResponsePayload smileResponsePayload = new Gson().fromJson(getJsonString(), SmileResponsePayload.class);
        RemarkDbHelper.applySmileResponse(getContext(), smileResponsePayload);
        if (publishRetry != null) {
            publishRetry.cancelRetry(smileResponsePayload.getPublishRetryKey());
        }

        MessagePayload messagePayload = new MessagePayload();
        messagePayload.setType(smileResponsePayload.getType());
        messagePayload.setSmileResponsePayload(smileResponsePayload);
        setPayload(messagePayload);
    }

    @Override
    public void createNotification() {
    }

    @Override
    public void notifyClient() {
        // Cleared unconditionally before the delivery attempt, so neither another mode nor a
        // RemoteException leaves the message pending.
        setPending(false);
        if (getMessageCallback() != null && getInteractiveMode() == 5) {
            try {
                getMessageCallback().onMessage(getPayload());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has an effect only when called before handle(), since the cancel happens there.
     */
    public void setPublishRetry(RetryScheduler publishRetry) {
        this.publishRetry = publishRetry;
    }
}
