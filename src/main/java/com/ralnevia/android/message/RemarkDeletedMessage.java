/*
 * Handles a remark deletion by loading the remark named in "remark_id", deleting it from the
 * database, then passing the loaded object to RemarkIntentService. It builds no notification and
 * makes no client callback.
 */
package com.ralnevia.android.message;

import android.content.Context;

import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.RemarkDbHelper;

import org.json.JSONException;

/**
 * Deletes the referenced remark locally and tells the service about it.
 */
public class RemarkDeletedMessage extends BaseMessage {

    public RemarkDeletedMessage(Context context, MessageCallback cb, int interactiveMode, String body) {
        super(context, cb, interactiveMode, body);
    }

    @Override
    public void handle() {
        // A missing or JSON-null "remark_id" skips the lookup, but the message is still marked not
        // pending.
        if (getJsonBody().has("remark_id") && !getJsonBody().isNull("remark_id")) {
            try {
                String remarkId = getJsonBody().getString("remark_id");
                RemarkProtos.RemarkPB remark = RemarkDbHelper.getRemark(context, remarkId);
                // An id with no local remark is a no-op.
                if (remark != null) {
                    // The remark is loaded before deletion, so the service still receives the full
                    // object after the row is gone.
                    RemarkDbHelper.deleteRemark(context, remark);
                    RemarkIntentService.deleteRemark(context, remark);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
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
