/*
 * Handles the server's response to a published chat message. handle parses the JSON body into a
 * ResponsePayload, marks the message sent on code 200 or 202, stops its publish retry and clears
 * pending. notifyClient passes that response to the callback.
 */
package com.ralnevia.android.message;

import android.content.Context;
import android.os.RemoteException;

import com.ralnevia.android.meta.MessageStatus;
import com.ralnevia.android.message.payload.ResponsePayload;
import com.ralnevia.android.util.RemarkDbHelper;
import com.google.gson.Gson;

public class PublishResponseHandler extends BaseMessage {

    private ResponsePayload response;

    public PublishResponseHandler(Context appContext, MessageCallback callback,
                                  int interactMode, String jsonString) {
        super( appContext, callback, interactMode, jsonString );
    }

    @Override
    public void handle() {

        response = new Gson( ).fromJson( getJsonBody( ).toString( ), ResponsePayload.class );
        if ( response != null ) {
            if ( response.getCode( ) == 200 ||
                    response.getCode( ) == 202 ) {
                RemarkDbHelper.markMessageStatus( context, response.getMessage( ).getMessageId( ),
                        MessageStatus.MESSAGE_STATUS_SEND_SUCCESS );
            }
            // Runs for every parsed response, not only for 200 or 202, so any answer ends the
            // retries for that message id.
            PublishRetryManager.notifyPublishSuccess( getContext( ), response.getMessage( ).getMessageId( ) );
        }

        setPending( false );
    }

    @Override
    public void createNotification() {

    }

    @Override
    public void notifyClient() {

        if ( getMessageCallback( ) != null ) {
            try {
                // response is the field that handle set; it is null if handle parsed nothing.
                getMessageCallback( ).onMessage( MessageBuilder.createPayload( getType( ),
                        null, null, null, null, response ) );
            } catch ( RemoteException e ) {
                e.printStackTrace( );
            }
        }
    }
}
