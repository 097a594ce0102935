package com.ralnevia.android.message;

import android.content.Context;
import android.os.RemoteException;

import com.ralnevia.android.meta.MessageStatus;
import com.ralnevia.android.message.payload.ResponsePayload;
import com.ralnevia.android.util.RemarkDbHelper;
import com.google.gson.Gson;

/**
 * Handles type 8, the server's reply to a publish.
 */
public class PublishResponseHandler extends BaseMessage {

    private ResponsePayload response;

    public PublishResponseHandler(Context appContext, MessageCallback callback,
                                  int interactMode, String jsonString) {
        super( appContext, callback, interactMode, jsonString );
    }

    @Override
    public void process() {

        response = new Gson( ).fromJson( getJsonObject( ).toString( ), ResponsePayload.class );
        if ( response != null ) {
            // Only 200 and 202 mark the message as sent, but any reply ends the retries.
            if ( response.getCode( ) == 200 ||
                    response.getCode( ) == 202 ) {
                RemarkDbHelper.markMessageStatus( context, response.getMessage( ).getMessageId( ),
                        MessageStatus.MESSAGE_STATUS_SEND_SUCCESS );
            }
            PublishRetryManager.notifyPublishSuccess( getAppContext( ), response.getMessage( ).getMessageId( ) );
        }

        // A publish reply never produces a notification.
        setShouldNotify( false );
    }

    @Override
    public void buildNotification() {

    }

    @Override
    public void notifyCallback() {

        if ( getCallback( ) != null ) {
            try {
                getCallback( ).onMessagePayload( MessageBuilder.createPayload( getType( ),
                        null, null, null, null, response ) );
            } catch ( RemoteException e ) {
                e.printStackTrace( );
            }
        }
    }
}
