/*
 * Turns an incoming chat push into a stored message and, when still pending, a notification.
 * handle parses the "message" object from the JSON body, swaps in locally stored person and remark
 * records, writes chat, message and remark to the database and sets the payload.
 * createNotification and notifyClient read the message field that handle fills, so handle has to
 * run first. A static counter per notification id, shared by every instance, prefixes the
 * notification text with the number of unread messages for that chat until clearUnreadCount resets
 * it.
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
import android.util.SparseIntArray;

import com.ralnevia.android.ChatActivity;
import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.nano.RemarkProtos.MessagePB;
import com.ralnevia.android.util.ImageCacheHelper;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.google.gson.Gson;

import java.io.File;
import java.math.BigInteger;

import org.json.JSONException;

public class ChatMessageHandler extends BaseMessage {

    private static final String TAG = ChatMessageHandler.class.getSimpleName( );

    private MessagePB message;
    /**
     * Unread count per notification id. SparseIntArray.get returns 0 for a missing key, so 0 means
     * no count yet. The field is static, so counts carry over between handler instances.
     */
    private static SparseIntArray unreadCounts = new SparseIntArray( );
    /**
     * Chat id currently shown to the user, or null. notifyClient compares it with the message's
     * chat id.
     */
    private String activeChatId;

    public ChatMessageHandler(Context appContext, MessageCallback callback,
                              int interactMode, String jsonString, String activeChatId) {
        super( appContext, callback, interactMode, jsonString );
        this.activeChatId = activeChatId;
    }

    @Override
    public void handle() {

        try {
            // Gson fills a MessagePB from the "message" object. A missing key throws
            // JSONException, which is caught below; message then stays null and no payload is set.
            message = new Gson( ).fromJson( getJsonBody( ).getJSONObject( "message" ).toString( ), MessagePB.class );
            // The sender in the push is replaced by the locally stored person. If the database has
            // none (null or id 0), the person is derived from the chat id instead. chatWithSender
            // below copies this person, so it must be resolved first.
            message.fromPerson = RemarkDbHelper.getPerson( context, message.fromPerson.id );
            if ( message.fromPerson == null || message.fromPerson.id == 0 ) {
                message.fromPerson = RemarkDbHelper.personFromChatId( context, message.chatId );
            }
            // Screenshot remarks are reloaded from the database by id, so only the id of the
            // pushed remark object is used.
            if ( message.type == RemarkProtos.MESSAGE_TYPE_SCREENSHOT_REMARK
                    && message.remark != null ) {
                message.remark = RemarkDbHelper.getRemark( context, message.remark.id );
            }

            if ( message.type == RemarkProtos.MESSAGE_TYPE_REMARK &&
                    message.remark != null ) {

                // For plain remark messages, the cached image at the picture URL plus the
                // "!1080webp" suffix is evicted so the next load fetches it again; e.g. picture
                // "a.jpg" evicts "a.jpg!1080webp".
                String imageUrl = message.remark.picture;
                imageUrl += "!1080webp";
                ImageCacheHelper.evictFromCache( imageUrl );
            }
            // A remark whose actor is the current user counts as already read.
            if ( message.remark != null && UserSession.isCurrentUser( message.remark.actor ) ) {
                message.isRead = true;
            }
            // The chat row takes the sender as partner and the message's time. It is saved
            // together with the message and, if absent, its remark, before the unread update and
            // payload creation.
            RemarkDbHelper.upsertChat( context, MessageBuilder.chatWithSender( message ) );
            RemarkDbHelper.saveMessageById( context, message );
            RemarkDbHelper.insertRemarkIfMissing( context, message.remark, message.type );
            RemarkIntentService.updateUnreadMessage( context );
            setPayload( MessageBuilder.createPayload( getType( ), message, null, null, null, null ) );
        } catch (JSONException e1) {
            e1.printStackTrace( );
        }
    }

    @Override
    public void createNotification() {

        if ( pending ) {
            // Underscores are stripped from the chat id and the digits are read as one number,
            // e.g. "7_42" becomes 742. BigInteger.intValue keeps only the low 32 bits, so long ids
            // wrap. Non-digit characters throw NumberFormatException.
            notificationId = new BigInteger( message.chatId.replaceAll( "_", "" ) ).intValue( );
            String title = RemarkUtils.getDisplayName( message.fromPerson );
            String messageStr = message.message;
            NotificationCompat.Builder builder = getNotificationBuilder( )
                    .setContentTitle( ( CharSequence ) title )
                    .setContentText( ( CharSequence ) messageStr );
            // Increments this chat's count, starting at 1 when the count is absent or cleared: the
            // first message gives 1, the second gives 2.
            if ( unreadCounts.get( notificationId ) != 0 ) {
                unreadCounts.put( notificationId, unreadCounts.get( notificationId ) + 1 );
            } else {
                unreadCounts.put( notificationId, 1 );
            }

            // From the second unread message on, the text is prefixed with the count, e.g.
            // "[3]hello" for the third.
            if ( unreadCounts.get( notificationId ) >= 2 ) {
                builder.setContentText( "[" + unreadCounts.get( notificationId ) + "]" + messageStr );
            }

            Intent intent = new Intent( context, ChatActivity.class );
            intent.putExtra("mqtt_message_extra", message);
            intent.putExtra("notification_id_extra", notificationId);
            // On Lollipop and later the chat opens as a new document task. Older versions start or
            // reuse a task and clear the activities above the chat screen.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            } else {

                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            }

            // A large icon is set only when the sender's thumbnail (profile photo plus "!150webp")
            // is already cached; nothing is downloaded here.
            if ( ImageCacheHelper.isImageCached( Uri.parse( message.fromPerson.profilePhoto + "!150webp" ) ) ) {
                File thumb = ImageCacheHelper.getCachedFile( Uri.parse( message.fromPerson.profilePhoto + "!150webp" ) );
                Bitmap thumbBitmap = BitmapFactory.decodeFile( thumb.getAbsolutePath( ) );
                builder.setLargeIcon( thumbBitmap );
            }
            // Using notificationId as the request code gives each chat its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one, so a tap opens the
            // newest message of that chat.
            PendingIntent i = PendingIntent.getActivity( context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT );
            builder.setContentIntent( i );

            // Dismissing the notification starts RemarkIntentService with the delete-notification
            // action, this message type and the notification id.
            Intent deleteIntent = new Intent( context, RemarkIntentService.class );
            deleteIntent.putExtra( "com.ralnevia.android.extra.action.type", "com.ralnevia.android.action.delete.notification" );
            deleteIntent.putExtra( "com.ralnevia.android.extra.delete.notification", getType( ) );
            deleteIntent.putExtra( "notification_id_extra", notificationId );
            PendingIntent pending = PendingIntent.getService( context, notificationId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT );
            builder.setDeleteIntent( pending );
            notification = builder.build( );
        }
    }

    @Override
    public void notifyClient() {

        // Every path that has a callback delivers the payload. In interactive mode 1, when the
        // message belongs to the chat already open, pending is also cleared, so a later
        // createNotification builds nothing.
        if ( getMessageCallback( ) != null && getInteractiveMode( ) == 1 ) {
            if ( activeChatId != null && activeChatId.equals( message.chatId ) ) {
                setPending( false );
            }

            try {
                getMessageCallback( ).onMessage( getPayload( ) );
            } catch ( RemoteException e ) {
                e.printStackTrace( );
            }
        } else if ( getMessageCallback( ) != null ) {
            try {
                getMessageCallback( ).onMessage( getPayload( ) );
            } catch ( RemoteException e ) {
                e.printStackTrace( );
            }
        }
    }

    /**
     * Resets a chat's count to 0 so that its next notification starts again at 1.
     * MessageDispatcher.cancelNotification calls this.
     */
    public static void clearUnreadCount(int notificationId) {

        if ( unreadCounts.get( notificationId ) != 0 ) {
            unreadCounts.put( notificationId, 0 );
        }
    }
}
