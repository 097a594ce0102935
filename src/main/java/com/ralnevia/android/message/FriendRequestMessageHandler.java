/*
 * Handles a push that MessageDispatcher routes for FRIEND_REQUEST_ACCEPTED. handle parses the
 * "request" object, marks its target person as a friend, stores the request and the friendship,
 * sets the payload and updates the friends list. createNotification and notifyClient use the
 * request and person fields that handle sets, so handle has to run first. If parsing failed, those
 * fields are null.
 */
package com.ralnevia.android.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.ralnevia.android.FriendActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.nano.RemarkProtos.FriendRequest;
import com.ralnevia.android.nano.RemarkProtos.Person;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.google.gson.Gson;

import org.json.JSONException;

public class FriendRequestMessageHandler extends BaseMessage {

    private FriendRequest request;
    private Person person;

    public FriendRequestMessageHandler(Context appContext, MessageCallback callback, int interactMode, String jsonString) {
        super( appContext, callback, interactMode, jsonString );
    }

    @Override
    public void handle() {

        try {
            request = new Gson( ).fromJson( getJsonBody( ).getJSONObject( "request" ).toString( ), FriendRequest.class );
            // The stored request gets id -1. The localized agree text replaces the pushed message,
            // so the notification below shows that text.
            request.requestid = -1;
            person = request.toPerson;
            person.isFriend = true;
            request.message = context.getString( R.string.message_friend_request_agree );
            RemarkDbHelper.saveFriendRequest( context, request );
            RemarkDbHelper.markFriendAdded( context, person );
            setPayload(MessageBuilder.createPayload(getType(), null, request, person, null, null));
            RemarkIntentService.updateFriendsList( context, person );

        } catch (JSONException e1) {
            e1.printStackTrace( );
        }
    }

    @Override
    public void createNotification() {

        // The person's id, narrowed to int, serves as both the notification id and the
        // PendingIntent request code, giving one notification per friend.
        notificationId = (int) person.id;
        String title = RemarkUtils.getDisplayName( person );
        String message = request.message;
        NotificationCompat.Builder builder = getNotificationBuilder( )
                .setContentTitle( ( CharSequence ) title )
                .setContentText( ( CharSequence ) message );

        Intent intent = new Intent(context, FriendActivity.class);
        intent.setClass(context, FriendActivity.class);
        intent.putExtra("mqtt_message_extra", person);
        intent.putExtra("notification_id_extra", notificationId);
        PendingIntent i = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent( i );
        notification = builder.build( );
    }

    @Override
    public void notifyClient() {

        // Only interactive mode 2 with a callback receives the payload; in other modes this
        // handler sends nothing.
        if ( getInteractiveMode( ) == 2 && getMessageCallback( ) != null ) {
            try {
                getMessageCallback( ).onMessage( getPayload( ) );
            } catch ( RemoteException e ) {
                e.printStackTrace( );
            }
        }
    }
}
