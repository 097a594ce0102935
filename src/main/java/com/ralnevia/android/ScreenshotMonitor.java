/*
 * Entry point for screenshot detection and for alerting a remark's author about it.
 * startMonitoring and stopMonitoring drive ScreenshotObserver, which matches new media paths
 * against SCREENSHOT_DIR. sendScreenshotRemark builds a screenshot-alert chat message addressed to
 * the remark's actor, saves the chat and message locally, broadcasts the new message, and then
 * publishes it to the server.
 */
package com.ralnevia.android;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.message.payload.PublishMessage;
import com.ralnevia.android.message.payload.PublishPayload;
import com.ralnevia.android.meta.MessageStatus;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class ScreenshotMonitor {

    /**
     * The observer treats an image as a screenshot when its path contains this directory's
     * absolute path.
     */
    public static File SCREENSHOT_DIR = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES), "Screenshots");

    public interface ScreenshotListener{
        void onScreenshot(Uri uri, String path);
    }

    public static void startMonitoring(Context context, ScreenshotListener callback){
        if(context != null){
            // The observer keeps the context it is given, so the application context is passed
            // instead of the caller's.
            Context c = context.getApplicationContext();
            // Each call starts a new observer and handler thread; stopMonitoring stops the latest
            // ones.
            ScreenshotObserver.start(c, callback);
        }
    }

    public static void stopMonitoring(){
        ScreenshotObserver.stop();
    }

    public static void sendScreenshotRemark(final Context context, RemarkProtos.RemarkPB remark){
        if(remark != null && context != null){

            // do not send screenshot alert to current user
            if(!UserSession.isCurrentUser(remark.actor)) {

                RemarkProtos.MessagePB message = new RemarkProtos.MessagePB();
                message.type = RemarkProtos.MESSAGE_TYPE_SCREENSHOT_REMARK;
                // Seconds since the epoch, narrowed to int.
                message.time = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                // The chat id is derived from the actor, the same way as the chat row below, so
                // the message and chat line up.
                message.chatId = RemarkUtils.getConversationId(remark.actor);
                message.remark = remark;
                message.message = String.format(context.getString(R.string.text_screenshot_alert),
                        RemarkUtils.getDisplayName(UserSession.person));
                message.toPerson = remark.actor;
                message.fromPerson = UserSession.person;
                // Millis, user id and actor id are joined as decimal text: time 1000, user 42 and
                // actor 7 give "1000427".
                message.messageId = "" + System.currentTimeMillis() + UserSession.userId + String.valueOf(remark.actor.id);
                // The sender's own message is stored as already read.
                message.isRead = true;

                PublishPayload publish = new PublishPayload();
                // The published message reuses the local chat and message ids, so the server copy
                // matches the saved one.
                PublishMessage publishMessage = new PublishMessage(message.chatId,
                        message.messageId, UserSession.token,
                        remark.actor.id, remark.id, message.message,
                        System.currentTimeMillis(), RemarkProtos.MESSAGE_TYPE_SCREENSHOT_REMARK);
                publish.setMessage(publishMessage);
                publish.setType(RemarkProtos.NEW_CHAT);

                RemarkProtos.ChatPB chat = new RemarkProtos.ChatPB();
                chat.chatWith = message.toPerson;
                chat.chatId = RemarkUtils.getConversationId(message.toPerson);
                chat.time = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
                RemarkDbHelper.upsertChat(context, chat);

                // The message is saved as sent before it is published.
                RemarkDbHelper.saveMessage(context, message, MessageStatus.MESSAGE_STATUS_SEND_SUCCESS);

                ModelBroadcaster.sendCreate(context, message);

                MessageManager.getInstance(context).publishPayload(publish);
            }
        }
    }
}
