/*
 * Sends one outgoing chat message and keeps the local database in step with its state. send()
 * builds a publish payload, stores the message as sending, upserts a chat row for the
 * conversation, tells listeners the request started and hands the payload to MessageManager. When
 * a response arrives through the Retrofit callback, handleResponse stores the parsed server copy
 * as sent and passes it to listeners. A failure only notifies listeners.
 */
package com.ralnevia.android;

import android.content.Context;

import com.ralnevia.android.api.ProtoResponse;
import com.ralnevia.android.api.RemarkListener;
import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.message.payload.PublishMessage;
import com.ralnevia.android.message.payload.PublishPayload;
import com.ralnevia.android.meta.MessageStatus;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.nano.RemarkProtos.ChatPB;
import com.ralnevia.android.nano.RemarkProtos.MessagePB;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MessageSender implements Callback<Response> {

    private static final String TAG
            = MessageSender.class.getSimpleName();

    private Context context;
    private String messageText;
    private String remarkId;
    /**
     * Captured when the sender is created, in whole seconds: 12,345 ms becomes 12. handleResponse
     * narrows it to int.
     */
    private long timeSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

    /**
     * One chat row shared by send and handleResponse. send fills in the partner and time, and
     * handleResponse replaces the chat id with the server's before saving.
     */
    private ChatPB chat = new ChatPB();

    private List<RemarkListener<MessagePB>> listeners
            = new ArrayList<RemarkListener<MessagePB>>();

    private MessagePB message;

    private boolean sending = false;

    public MessageSender(final Context context, final MessagePB message) {
        this.context = context;
        this.message = message;
        this.messageText = message.message;
        this.remarkId = message.remark != null ? message.remark.id : null;
    }

    public void send() {
        // Set here only, so isSending reports whether send has been called on this instance.
        sending = true;

        PublishPayload payload = new PublishPayload();

        PublishMessage msg = new PublishMessage();

        msg.setChatId(message.chatId);
        msg.setMessageId(message.messageId);
        msg.setMessage(message.message);
        // The payload carries the send time in milliseconds, unlike the seconds kept in
        // timeSeconds.
        msg.setT(System.currentTimeMillis());
        msg.setFromPersonToken(UserSession.token);
        msg.setMessageType(message.type);

        // Remark id and owner go out only for messages attached to a remark, and the remark's
        // actor must then be set.
        if (message.remark != null) {
            msg.setRemarkId(message.remark.id);
            msg.setRemarkOwnerId(message.remark.actor.id);
        }

        payload.setType(RemarkProtos.NEW_CHAT);
        payload.setMessage(msg);

        // save temporary chat to database
        chat.chatId = message.chatId;
        chat.chatWith = message.toPerson;
        chat.time = message.time;

        // Stored with the sending status before the payload is published, so the database holds
        // the message while the request is in flight.
        RemarkDbHelper.saveMessage(context,
                message,
                MessageStatus.MESSAGE_STATUS_SENDING);

        if (chat != null && chat.chatWith != null) {
            Logger.debug(TAG, chat.chatWith.profilePhoto);
        }

        RemarkDbHelper.upsertChat(context, chat);

        if (listeners != null) {
            for (RemarkListener<MessagePB> operation : listeners) {
                operation.onRequestStart();
            }
        }

        MessageManager.getInstance(context)
                .publishPayload(payload);
    }

    @Override
    public void success(Response response, Response rawResponse) {
        handleResponse(response, rawResponse);
    }

    /**
     * messageText and remarkId are taken from the message given to the constructor; remarkId is
     * null when that message has no remark.
     */
    public void handleResponse(Response response, Response rawResponse) {
        // Nothing is stored or notified when the response is null or does not parse into a
        // MessagePB.
        if (listeners != null && response != null) {
            ProtoResponse<MessagePB> protoResponse
                    = new ProtoResponse<MessagePB>(response);
            MessagePB object = protoResponse.parseBody(MessagePB.class);

            if (object != null) {
                // The server's time, text, sender and remark are replaced by local values, and the
                // remark is reloaded from the database by id.
                object.time = (int) timeSeconds;
                object.message = messageText;
                object.fromPerson = UserSession.person;
                object.remark = remarkId != null ? RemarkDbHelper.getRemark(context, remarkId) : null;

                RemarkDbHelper.saveMessage(context,
                        object,
                        MessageStatus.MESSAGE_STATUS_SEND_SUCCESS);

                chat.chatId = object.chatId;
                RemarkDbHelper.saveChat(context, chat);

                for (RemarkListener<MessagePB> operation : listeners) {
                    operation.onUpdate(object);
                }
            }
        }
    }

    @Override
    public void failure(RetrofitError error) {
        if (listeners != null) {
            for (RemarkListener<MessagePB> operation : listeners) {
                operation.onFailure();
            }
        }
    }

    public void addListener(final RemarkListener<MessagePB> operation) {
        listeners.add(operation);
    }

    public boolean isSending() {
        return sending;
    }

    /**
     * Accepts only lower-case hexadecimal in hyphen-separated groups of 8-4-4-4-12. For example,
     * 0123abcd-0000-1111-2222-3333aaaabbbb matches, while the same text in upper case, or null,
     * does not.
     */
    public static boolean isValidChatId(final String chatId) {
        final String chatIdPattern = "[0-9a-f]{8}-([0-9a-f]{4}-){3}[0-9a-f]{12}";
        return chatId != null
                && chatId.matches(chatIdPattern);
    }

    public static MessageSender create(final Context context, final MessagePB messagePB) {
        return new MessageSender(context, messagePB);
    }
}
