package com.ralnevia.android.message;

import android.content.Context;

import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.message.payload.LogoutPayload;
import com.google.gson.Gson;

/**
 * Handles type 15 by forcing a logout with the given payload.
 */
public class LogoutMessageHandler extends BaseMessage {

    public LogoutMessageHandler(Context appContext, MessageCallback callback, int interactMode, String jsonString) {
        super( appContext, callback, interactMode, jsonString );
    }

    @Override
    public void process() {

        LogoutPayload payload = new Gson( ).fromJson( getJsonString( ), LogoutPayload.class );
        if ( payload != null ) {
            RemarkIntentService.forceLogout( getAppContext( ), payload );
        }
    }

    @Override
    public void buildNotification() {

    }

    @Override
    public void notifyCallback() {

        // Logout never shows a notification.
        setShouldNotify( false );
    }
}
