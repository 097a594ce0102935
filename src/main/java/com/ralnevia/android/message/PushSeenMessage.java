/*
 * Records that a remark was seen: handle() parses the whole JSON string into a PushSeen, appends
 * the viewer in the database, then passes it to RemarkIntentService. The message always ends not
 * pending and builds no notification.
 */
package com.ralnevia.android.message;

import android.content.Context;

import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.message.payload.PushSeen;
import com.ralnevia.android.util.RemarkDbHelper;
import com.google.gson.Gson;

public class PushSeenMessage extends BaseMessage {
    public PushSeenMessage(Context context, MessageCallback messageCallback, int interactiveMode, String jsonBody) {
        super(context, messageCallback, interactiveMode, jsonBody);
    }

    @Override
    public void handle() {
        PushSeen pushSeen = new Gson().fromJson(getJsonString(), PushSeen.class);
        // Gson returns null for empty input, and a null result skips both the database and the
        // service update.
        if (pushSeen != null) {
            RemarkDbHelper.appendViewer(context, pushSeen);
            RemarkIntentService.updateSeenBy(getContext(), pushSeen);
        }

        setPending(false);
    }

    @Override
    public void createNotification() {
    }

    @Override
    public void notifyClient() {
    }
}
