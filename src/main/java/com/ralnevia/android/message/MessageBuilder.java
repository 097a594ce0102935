/*
 * Static, stateless helpers that assemble message, chat and payload objects. Incoming handlers use
 * createPayload and chatWithSender. An outgoing post is expanded into one chat and one message per
 * recipient, both keyed by the same chat id built from the two user ids. A smile payload becomes a
 * local message built from the stored person and remark. Times are whole seconds since the epoch,
 * cast to int.
 */
package com.ralnevia.android.message;

import android.content.Context;
import android.content.res.Resources;

import com.ralnevia.android.R;
import com.ralnevia.android.UserSession;
import com.ralnevia.android.message.payload.MessagePayload;
import com.ralnevia.android.message.payload.PublishPayload;
import com.ralnevia.android.message.payload.ResponsePayload;
import com.ralnevia.android.message.payload.SmilePayload;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.nano.RemarkProtos.ChatPB;
import com.ralnevia.android.nano.RemarkProtos.FriendRequest;
import com.ralnevia.android.nano.RemarkProtos.MessagePB;
import com.ralnevia.android.nano.RemarkProtos.Person;
import com.ralnevia.android.nano.RemarkProtos.RemarkPB;
import com.ralnevia.android.util.RemarkDbHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MessageBuilder {

    private static final String TAG = MessageBuilder.class.getSimpleName( );

    /**
     * Fields a type does not use are filled with fresh empty placeholders instead of null: chat
     * types get an empty person and request, and friend types an empty message. CHAT_RESPONSE sets
     * only the publish and response payloads, and any other type sets nothing but the type. The
     * one placeholder Person is shared as sender, receiver, request person and target.
     */
    public static MessagePayload createPayload(int type, MessagePB messagePB, FriendRequest request,
                                               Person person, PublishPayload publishPayload, ResponsePayload responsePayload) {

        MessagePB dummyMessagePB = new MessagePB( );
        Person dummyPerson = new Person( );
        dummyMessagePB.fromPerson = dummyPerson;
        dummyMessagePB.toPerson = dummyPerson;
        FriendRequest dummyRequest = new FriendRequest( );
        dummyRequest.requestPerson = dummyPerson;
        dummyRequest.toPerson = dummyPerson;

        MessagePayload messagePayload = new MessagePayload( );
        switch ( type ) {
            case RemarkProtos.CHAT:
            case RemarkProtos.NEW_CHAT:
                messagePayload.setMessage( messagePB );
                messagePayload.setPerson( dummyPerson );
                messagePayload.setRequest( dummyRequest );
                messagePayload.setPublishPayload( publishPayload );
                messagePayload.setResponsePayload( responsePayload );
                break;
            case RemarkProtos.FRIEND_REQUEST:
                messagePayload.setRequest( request );
                messagePayload.setMessage( dummyMessagePB );
                messagePayload.setPerson( dummyPerson );
                break;
            case RemarkProtos.FRIEND_REQUEST_ACCEPTED:
                messagePayload.setPerson( person );
                messagePayload.setMessage( dummyMessagePB );
                messagePayload.setRequest( request );
                break;
            case RemarkProtos.CHAT_RESPONSE:
                messagePayload.setPublishPayload( publishPayload );
                messagePayload.setResponsePayload( responsePayload );
                break;
            default:
                break;
        }
        messagePayload.setType( type );
        return messagePayload;
    }

    /**
     * Builds a chat row keyed by the message's chat id, with the sender as partner. chatWith
     * refers to the same Person object as the message; it is not a copy.
     */
    public static ChatPB chatWithSender(MessagePB message) {

        ChatPB chat = new ChatPB( );
        chat.chatId = message.chatId;
        chat.chatWith = message.fromPerson;
        chat.time = message.time;

        return chat;
    }

    /**
     * Same as chatWithSender, except the partner is the message's toPerson.
     */
    public static ChatPB chatWithReceiver(MessagePB message) {
        ChatPB chat = new ChatPB( );
        chat.chatId = message.chatId;
        chat.chatWith = message.toPerson;
        chat.time = message.time;

        return chat;
    }

    /**
     * Returns an empty array when the post info or its recipients are null. Otherwise it returns
     * one chat per recipient, stamped with the current time in seconds.
     */
    public static ChatPB[] buildChats(RemarkPostInfo remarkPostInfo) {

        List<ChatPB> chats = new ArrayList<ChatPB>( );
        if ( remarkPostInfo != null &&
                remarkPostInfo.getSendTo( ) != null ) {
            for ( Person person : remarkPostInfo.getSendTo( ).getPersons( ) ) {
                ChatPB chat = new ChatPB( );
                chat.time = ( int ) TimeUnit.MILLISECONDS.toSeconds( System.currentTimeMillis( ) );
                chat.chatWith = person;
                // chat id is both user ids joined by "_", smaller id first
                chat.chatId = Math.min( person.id, UserSession.userId ) + "_" + Math.max( person.id, UserSession.userId );
                chats.add( chat );
            }
        }

        return chats.toArray( new ChatPB[ 0 ] );
    }

    /**
     * Builds one outgoing remark message per recipient, already marked read and sent as the
     * current user with the default text. messageId joins post id, recipient id and own id as
     * text, e.g. post 5, recipient 42 and user 7 give "5427". The chat id matches buildChats, e.g.
     * "7_42".
     */
    public static List<MessagePB> buildPostMessages(Resources resources, RemarkPostInfo remarkPostInfo, RemarkPB remark) {

        List<MessagePB> messages = new ArrayList<MessagePB>( );
        if ( remarkPostInfo != null && remarkPostInfo.getSendTo( ) != null ) {
            for ( Person person : remarkPostInfo.getSendTo( ).getPersons( ) ) {
                MessagePB message = new MessagePB( );
                message.remark = remark;
                message.type = RemarkProtos.MESSAGE_TYPE_REMARK;
                message.chatId = Math.min( person.id, UserSession.userId ) + "_"
                        + Math.max( person.id, UserSession.userId );
                message.fromPerson = UserSession.person;
                message.message = resources.getString( R.string.default_message );
                message.messageId = remarkPostInfo.getPostId( ) + String.valueOf( person.id ) + UserSession.userId;
                message.time = ( int ) TimeUnit.MILLISECONDS.toSeconds( System.currentTimeMillis( ) );
                message.isRead = true;
                messages.add( message );
            }
        }

        return messages;
    }

    /**
     * Returns null when context or payload is null. The sender comes from the chat id, and the
     * remark is looked up by the payload's message id. personFromChatId must return a person here,
     * because its id is read for messageId: the current millisecond time followed by sender id and
     * own id.
     */
    public static MessagePB buildSmileMessage(Context context, SmilePayload smilePayload) {

        MessagePB smileMessage = null;
        if ( context != null && smilePayload != null ) {
            smileMessage = new MessagePB( );
            smileMessage.type = RemarkProtos.MESSAGE_TYPE_SMILE;
            smileMessage.time = ( int ) TimeUnit.MILLISECONDS.toSeconds( System.currentTimeMillis( ) );
            smileMessage.isRead = false;
            smileMessage.chatId = smilePayload.getChatId( );
            smileMessage.message = context.getString( R.string.message_smile_encounter );
            smileMessage.fromPerson = RemarkDbHelper.personFromChatId( context, smilePayload.getChatId( ) );
            smileMessage.remark = RemarkDbHelper.getRemark( context, smilePayload.getMessageId( ) );
            smileMessage.messageId = System.currentTimeMillis( ) + String.valueOf( smileMessage.fromPerson.id ) + UserSession.userId;
        }

        return smileMessage;
    }

}
