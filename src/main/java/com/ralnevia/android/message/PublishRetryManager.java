/*
 * Tracks messages whose publish has started but not been confirmed, one PublishRetryTask per
 * message id. Both entry points, startPublish and notifyPublishSuccess, send local broadcasts
 * synchronously, so the receiver registered in the constructor updates the list before they
 * return. A started payload whose id is already tracked is ignored, and a success cancels and
 * drops the matching task. The receiver exists only after getInstance has run; until then the
 * broadcasts go unhandled and isPending returns false.
 */
package com.ralnevia.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevia.android.message.payload.PublishPayload;

import java.util.ArrayList;
import java.util.List;

public class PublishRetryManager {
    private static PublishRetryManager instance;

    /**
     * Pending tasks, searched linearly by message id, with at most one per id.
     */
    private List<PublishRetryTask> retryMessages = new ArrayList<>();

    private Context context;

    private PublishRetryManager(Context context) {
        this.context = context;

        IntentFilter intentFilter = new IntentFilter("com.ralnevia.android.local.broadcast.publish.start");
        intentFilter.addAction("com.ralnevia.android.local.broadcast.publish.success");
        LocalBroadcastManager.getInstance(context).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        String action = intent.getAction();
                        if (action.equals("com.ralnevia.android.local.broadcast.publish.start")) {
                            // The payload arrives as a Parcelable extra; a missing extra gives
                            // null, which addRetryMessage ignores.
                            addRetryMessage((PublishPayload) intent.getParcelableExtra(
                                    "com.ralnevia.android.local.broadcast.publish.start.extra"));
                        } else if (action.equals("com.ralnevia.android.local.broadcast.publish.success")) {
                            removeRetryMessage(intent.getStringExtra(
                                    "com.ralnevia.android.local.broadcast.publish.success.extra"));
                        }
                    }
        }, intentFilter);
    }

    private void addRetryMessage(PublishPayload publishPayload) {
        if (publishPayload != null) {
            boolean isNotAdded = true;
            // check existing retry messages
            for (PublishRetryTask publishingRetryMessage : retryMessages) {
                if (publishingRetryMessage.getPayload().getMessage().getMessageId()
                        .equals(publishPayload.getMessage().getMessageId())) {

                    isNotAdded = false;
                    break;
                }
            }

            // The started task is kept so that a later success broadcast can cancel it.
            if (isNotAdded) {
                // add the retry task to the queue
                retryMessages.add(PublishRetryTask.start(context, publishPayload));
            }
        }
    }

    private void removeRetryMessage(String messageId) {
        // An id with no match, including null, leaves the list unchanged.
        for (PublishRetryTask publishingRetryMessage : retryMessages) {
            if (publishingRetryMessage.getPayload().getMessage().getMessageId()
                    .equals(messageId)) {

                // stop this task
                publishingRetryMessage.cancel();
                // and remove from the queue
                retryMessages.remove(publishingRetryMessage);
                // Leaving the loop right after the removal avoids continuing the for-each over a
                // list it has just modified.
                break;
            }
        }
    }

    public static void startPublish(Context context, PublishPayload publishPayload) {
        Intent intent = new Intent("com.ralnevia.android.local.broadcast.publish.start");
        intent.putExtra("com.ralnevia.android.local.broadcast.publish.start.extra", publishPayload);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    public static void notifyPublishSuccess(Context context, String messageId) {
        Intent intent = new Intent("com.ralnevia.android.local.broadcast.publish.success");
        intent.putExtra("com.ralnevia.android.local.broadcast.publish.success.extra", messageId);
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    /**
     * Reads the static instance directly and never creates one.
     */
    public static boolean isPending(String messageId) {
        if (instance != null) {
            for (PublishRetryTask retryMessage : instance.retryMessages) {
                if (retryMessage.getPayload().getMessage().getMessageId().equals(messageId)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static PublishRetryManager getInstance(Context context) {
        if (instance == null) {
            instance = new PublishRetryManager(context);
        }
        return instance;
    }
}
