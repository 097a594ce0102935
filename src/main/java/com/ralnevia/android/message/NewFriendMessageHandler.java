/*
 * Handles a new-contact push. handle parses the whole JSON string, fills in a friend-request text
 * with the contact name and stores the request. createNotification builds a notification whose
 * action sends a friend request back and whose tap opens FriendRequestActivity. notifyClient sets
 * pending to true instead of calling the callback.
 */
package com.ralnevia.android.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.ralnevia.android.FriendRequestActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.message.payload.PushNewFriendPayload;
import com.ralnevia.android.util.RemarkDbHelper;
import com.google.gson.Gson;

public class NewFriendMessageHandler extends BaseMessage {

    private PushNewFriendPayload payload;

    public NewFriendMessageHandler(Context appContext, MessageCallback callback, int interactMode, String jsonString) {
        super( appContext, callback, interactMode, jsonString );
    }

    @Override
    public void handle() {

        payload = new Gson( ).fromJson(getJsonString( ), PushNewFriendPayload.class);
        // Only payloads whose type field is 16 are stored and given a message; any other payload
        // is left as parsed.
        if ( payload != null && payload.getType( ) == 16 ) {

            // The localized template is formatted with the contact name, so it must take exactly
            // one string argument.
            payload.getRequest( ).message =
                    String.format( context.getString( R.string.default_add_friend_message ),
                            payload.getRequest( ).requestPerson.contactname );
            RemarkDbHelper.saveNewFriend( getContext( ), payload.getRequest( ) );
        }
    }

    @Override
    public void createNotification() {

        // This assumes handle() parsed the payload, otherwise it throws.
        String title = payload.getRequest( ).requestPerson.contactname;
        String message = payload.getRequest( ).message;
        // The requester's id, narrowed to int, is the notification id and the request code of both
        // PendingIntents. They target different components (a service and an activity), so neither
        // replaces the other.
        notificationId = (int) payload.getRequest( ).requestPerson.id;
        NotificationCompat.Builder builder = getNotificationBuilder( );
        builder.setContentTitle( ( CharSequence ) title )
                .setContentText( ( CharSequence ) message );
        // Tapping the action starts RemarkIntentService with the send-friend-request action, the
        // requester and the notification id.
        Intent addIntent = new Intent( context, RemarkIntentService.class );
        addIntent.putExtra( "com.ralnevia.android.extra.action.type",
                "com.ralnevia.android.action.send.friend.request" );
        addIntent.putExtra( "com.ralnevia.android.extra.person", payload.getRequest( ).requestPerson );
        addIntent.putExtra( "notification_id_extra", notificationId );
        PendingIntent addIntentPending = PendingIntent.getService( context, notificationId, addIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        builder.addAction( R.drawable.ic_checked, getContext( ).getString( R.string.action_add ), addIntentPending );

        Intent clickIntent = new Intent( context, FriendRequestActivity.class );
        clickIntent.putExtra( "run_from_notification", true );
        clickIntent.putExtra( "notification_id_extra", notificationId );
        PendingIntent clickPending =
                PendingIntent.getActivity( context, notificationId, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        builder.setContentIntent( clickPending );
        notification = builder.build( );
    }

    @Override
    public void notifyClient() {

        setPending( true );
    }
}
