/*
 * Routes each incoming JSON push to a handler chosen by its "type" field and runs it with execute.
 * It also owns the single SmileRetryScheduler, which init creates and which is handed to every
 * smile-response handler. init must therefore be called before any SMILE_RESPONSE is dispatched,
 * or that handler receives null. cancelNotification lets notification code reset the chat unread
 * counter.
 */
package com.ralnevia.android.message;

import android.content.Context;

import com.ralnevia.android.nano.RemarkProtos;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {

    /**
     * init creates this. A second init replaces it, and the new scheduler starts another retry
     * thread.
     */
    private static SmileRetryScheduler smileRetryScheduler;

    public static void init(Context context) {

        smileRetryScheduler = new SmileRetryScheduler(context);
    }

    public static SmileRetryScheduler getSmileRetryScheduler() {
        return smileRetryScheduler;
    }

    public static void dispatch(Context appContext, MessageCallback callback, int interactMode, String jsonString, String activeChatId) {

        // Stays 0 when the JSON is invalid or the type key is missing or null; the push is then
        // routed as type 0.
        int messageType = 0;
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if ( jsonObject.has("type") && !jsonObject.isNull( "type" ) ){
                messageType = jsonObject.getInt( "type" );
            }
        } catch (JSONException e) {
            e.printStackTrace( );
        }

        // A type with no matching case is dropped silently, since there is no default branch. CHAT
        // and NEW_CHAT share one handler, and FRIEND_REQUEST_ACCEPTED goes to
        // FriendRequestMessageHandler.
        switch (messageType) {
            case RemarkProtos.CHAT:
            case RemarkProtos.NEW_CHAT:
                new ChatMessageHandler(appContext, callback, interactMode, jsonString, activeChatId).execute();
                break;
            case RemarkProtos.FRIEND_REQUEST:
                new FriendRequestMessage(appContext, callback, interactMode, jsonString).execute();
                break;
            case RemarkProtos.FRIEND_REQUEST_ACCEPTED:
                new FriendRequestMessageHandler(appContext, callback, interactMode, jsonString).execute();
                break;
            case RemarkProtos.REMARK_DELETED:
                new RemarkDeletedMessage(appContext, callback, interactMode, jsonString).execute();
                break;
            case RemarkProtos.PROFILE_UPDATE:
                new PersonUpdateMessage(appContext, callback, interactMode, jsonString).execute();
                break;
            case RemarkProtos.CHAT_RESPONSE:
                new PublishResponseHandler(appContext, callback, interactMode, jsonString).execute();
                break;
            case RemarkProtos.REMARK_SEEN:
                new PushSeenMessage(appContext, callback, interactMode, jsonString).execute();
                break;
            case RemarkProtos.SMILE:
                new SmileMessage(appContext, callback, interactMode, jsonString, activeChatId).execute();
                break;
            case RemarkProtos.SMILE_RESPONSE:
                SmileResponseMessage smileMessageConsumer = new SmileResponseMessage( appContext, callback, interactMode, jsonString );
                smileMessageConsumer.setPublishRetry(smileRetryScheduler);
                smileMessageConsumer.execute();
                break;
            case RemarkProtos.NEW_CONTENT:
                new NewContentMessageHandler(appContext, callback, interactMode, jsonString).execute();
                break;
            case RemarkProtos.LOGOUT:
                new LogoutMessageHandler(appContext, callback, interactMode, jsonString).execute();
                break;
            case RemarkProtos.NEW_CONTACT:
                new NewFriendMessageHandler(appContext, callback, interactMode, jsonString).execute();
                break;
        }
    }

    /**
     * Only clears the unread count kept by ChatMessageHandler; the system notification itself is
     * not touched here.
     */
    public static void cancelNotification(int notificationId) {

        ChatMessageHandler.clearUnreadCount( notificationId );
    }
}
