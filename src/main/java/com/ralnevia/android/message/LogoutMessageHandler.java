/*
 * Handles a logout push. The whole JSON string, not just the body, is parsed as a LogoutPayload,
 * and when Gson returns one, RemarkIntentService forces the logout. No notification is built, and
 * notifyClient only clears the pending flag.
 */
package com.ralnevia.android.message;

import android.content.Context;

import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.message.payload.LogoutPayload;
import com.google.gson.Gson;

public class LogoutMessageHandler extends BaseMessage {

    public LogoutMessageHandler(Context appContext, MessageCallback callback, int interactMode, String jsonString) {
        super( appContext, callback, interactMode, jsonString );
    }

    @Override
    public void handle() {

        LogoutPayload payload = new Gson( ).fromJson( getJsonString( ), LogoutPayload.class );
        if ( payload != null ) {
            RemarkIntentService.forceLogout( getContext( ), payload );
        }
    }

    @Override
    public void createNotification() {

    }

    @Override
    public void notifyClient() {

        setPending( false );
    }
}
