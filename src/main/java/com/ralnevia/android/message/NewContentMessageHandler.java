/*
 * Handles a new-content push by clearing the pending flag and asking RemarkIntentService to
 * announce a new feed. It builds no notification and sends nothing to the callback.
 */
package com.ralnevia.android.message;

import android.content.Context;

import com.ralnevia.android.RemarkIntentService;

public class NewContentMessageHandler extends BaseMessage {

    public NewContentMessageHandler(Context appContext, MessageCallback callback, int interactMode, String jsonString) {
        super( appContext, callback, interactMode, jsonString );
    }

    @Override
    public void handle() {

        setPending( false );
        RemarkIntentService.notifyNewFeed( context );
    }

    @Override
    public void createNotification() {

    }

    @Override
    public void notifyClient() {

    }
}
