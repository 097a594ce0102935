/*
 * Handles an incoming smile in a chat. handle() parses the JSON into a SmilePayload, wraps it in a
 * MessagePayload, applies it to the database and refreshes unread messages. notifyClient()
 * delivers the payload directly only when the client is in interactive mode 1 with the same chat
 * open as activeChatId; otherwise it marks the message pending. createNotification() builds a
 * notification only while pending, so it depends on that decision and on smilePayload set by
 * handle().
 */
package com.ralnevia.android.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.ralnevia.android.ChatActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.message.payload.MessagePayload;
import com.ralnevia.android.message.payload.SmilePayload;
import com.ralnevia.android.nano.RemarkProtos.ChatPB;
import com.ralnevia.android.nano.RemarkProtos.Person;
import com.ralnevia.android.util.ImageCacheHelper;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.google.gson.Gson;

import java.math.BigInteger;
import java.util.concurrent.TimeUnit;

public class SmileMessage extends BaseMessage {
    private SmilePayload smilePayload;
    /**
     * The chat the client has open, fixed at construction; null counts as no open chat and leads
     * to a notification.
     */
    private String activeChatId;

    public SmileMessage(Context context, MessageCallback messageCallback,
                        int interactiveMode, String json, String activeChatId) {
        super(context, messageCallback, interactiveMode, json);
        this.activeChatId = activeChatId;
    }

    @Override
    public void handle() {
        smilePayload = new Gson().fromJson(getJsonString(), SmilePayload.class);
        MessagePayload messagePayload = new MessagePayload();
        messagePayload.setType(smilePayload.getType());
        messagePayload.setSmilePayload(smilePayload);
        setPayload(messagePayload);
        RemarkDbHelper.applySmile(getContext(), smilePayload);
        RemarkIntentService.updateUnreadMessage(getContext());
    }

    @Override
    public void createNotification() {
        if (pending) {
            // The message id is parsed as a decimal number and only its low 32 bits are kept, so
            // "4294967303" (2^32 + 7) gives id 7. A non-numeric id throws NumberFormatException.
            notificationId = new BigInteger(smilePayload.getMessageId()).intValue();
            // This person supplies the title, the chat extra and the cached avatar.
            Person person = RemarkDbHelper.personFromChatId(getContext(), smilePayload.getChatId());
            String contentTitle = RemarkUtils.getDisplayName(person);
            String contentText = getContext().getString(R.string.smiled_at_you);
            NotificationCompat.Builder builder = getNotificationBuilder();
            builder.setContentTitle(contentTitle)
                    .setContentText(contentText);

            // A ChatPB is built here for ChatActivity, stamped with the current time in epoch
            // seconds cast to int.
            ChatPB chatPB = new ChatPB();
            chatPB.chatId = smilePayload.getChatId();
            chatPB.time = (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            chatPB.chatWith = person;

            Intent resultIntent = new Intent(context, ChatActivity.class);
            resultIntent.putExtra("mqtt_chat_extra", chatPB);
            resultIntent.putExtra("notification_id_extra", notificationId);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // On API 21 and up, NEW_DOCUMENT with MULTIPLE_TASK opens the chat as a new document
            // task each time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            }

            // The large icon is set only when the "!150webp" variant of the photo is already
            // cached; nothing is downloaded here.
            if (ImageCacheHelper.isImageCached(Uri.parse(person.profilePhoto + "!150webp"))) {
                Bitmap bitmap = BitmapFactory.decodeFile(ImageCacheHelper.getCachedFile(Uri.parse(person.profilePhoto + "!150webp")).getAbsolutePath());
                builder.setLargeIcon(bitmap);
            }

            // FLAG_UPDATE_CURRENT with the notification id as request code means a later smile
            // with the same id replaces the extras of the earlier intent.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            notification = builder.build();
        }
    }

    @Override
    public void notifyClient() {
        if (getMessageCallback() != null && getInteractiveMode() == 1) {
            // If activeChatId is "a" and the smile belongs to chat "b", the message is marked
            // pending, so createNotification() builds a notification.
            if (activeChatId != null && activeChatId.equals(getPayload().getSmilePayload().getChatId())) {
                // Pending is cleared before the call, so a RemoteException still leaves no
                // notification.
                setPending(false);
                try {
                    getMessageCallback().onMessage(getPayload());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                setPending(true);
            }
        } else {
            setPending(true);
        }
    }

}
