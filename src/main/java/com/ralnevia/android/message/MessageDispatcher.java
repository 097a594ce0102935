package com.ralnevia.android.message;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes an incoming JSON message to its handler by its "type" field.
 */
public class MessageDispatcher {

    private static SmileRetryScheduler smileRetryScheduler;

    public static void init(Context context) {

        smileRetryScheduler = new SmileRetryScheduler(context);
    }

    public static SmileRetryScheduler getSmileRetryScheduler() {
        return smileRetryScheduler;
    }

    public static void dispatch(Context appContext, MessageCallback callback, int interactMode, String jsonString, String activeChatId) {

        // Missing, null or unparsable types stay 0, and no case matches them, so the message is
        // dropped.
        int messageType = 0;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if ( jsonObject.has("type") && !jsonObject.isNull( "type" ) ){
                messageType = jsonObject.getInt( "type" );
            }
        } catch (JSONException e) {
            e.printStackTrace( );
        }

        switch (messageType) {
            case 5:
            case 10:
                new ChatMessageHandler(appContext, callback, interactMode, jsonString, activeChatId).execute();
                break;
            case 4:
                new FriendRequestMessage(appContext, callback, interactMode, jsonString).execute();
                break;
            case 3:
                new FriendRequestMessageHandler(appContext, callback, interactMode, jsonString).execute();
                break;
            case 6:
                new RemarkDeletedMessage(appContext, callback, interactMode, jsonString).execute();
                break;
            case 7:
                new PersonUpdateMessage(appContext, callback, interactMode, jsonString).execute();
                break;
            case 8:
                new PublishResponseHandler(appContext, callback, interactMode, jsonString).execute();
                break;
            case 9:
                new PushSeenMessage(appContext, callback, interactMode, jsonString).execute();
                break;
            case 13:
                new SmileMessage(appContext, callback, interactMode, jsonString, activeChatId).execute();
                break;
            case 14:
                SmileResponseMessage smileMessageConsumer = new SmileResponseMessage( appContext, callback, interactMode, jsonString );
                // Only type 14 gets the scheduler, which needs init() to have run first.
                smileMessageConsumer.setPublishRetry(smileRetryScheduler);
                smileMessageConsumer.execute();
                break;
            case 12:
                new NewContentMessageHandler(appContext, callback, interactMode, jsonString).execute();
                break;
            case 15:
                new LogoutMessageHandler(appContext, callback, interactMode, jsonString).execute();
                break;
            case 16:
                new NewFriendMessageHandler(appContext, callback, interactMode, jsonString).execute();
                break;
        }
    }

    /**
     * This only resets the unread count and does not remove the visible notification.
     */
    public static void cancelNotification(int notificationId) {

        ChatMessageHandler.clearUnreadCount( notificationId );
    }
}
