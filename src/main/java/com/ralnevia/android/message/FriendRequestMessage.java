/*
 * Turns an incoming friend-request message into a stored request, a refreshed unread count, a
 * client payload and a notification with agree and ignore actions. handle() parses the body's
 * "request" object into the friendRequest field, and createNotification() reads that field, so
 * handle() must have succeeded before a notification is built. notifyClient() forwards the payload
 * that handle() built to the callback in interactive modes 4 and 2. It clears the pending flag
 * only when that delivery returns without error.
 */
package com.ralnevia.android.message;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.ralnevia.android.FriendRequestActivity;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkIntentService;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.nano.RemarkProtos.FriendRequest;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkUtils;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequestMessage extends BaseMessage {

    private static final String tag = FriendRequestMessage.class.getSimpleName();
    /**
     * Set only by a successful handle(); stays null if the type does not match, the body is null
     * or parsing fails.
     */
    private FriendRequest friendRequest;

    public FriendRequestMessage(Context context, MessageCallback cb, int interactiveMode, String body) {
        super(context, cb, interactiveMode, body);
    }

    @Override
    public void handle() {
        // Only a FRIEND_REQUEST type with a parsed JSON body is processed; anything else leaves
        // friendRequest and the payload unset.
        if (getType() == RemarkProtos.FRIEND_REQUEST
                && getJsonBody() != null) {
            try {
                JSONObject requestJson = getJsonBody().getJSONObject("request");
                friendRequest = new Gson().fromJson(requestJson.toString(), FriendRequest.class);
                // Stored as a one-element array before updateUnread runs, so the unread refresh
                // follows the save.
                RemarkDbHelper.saveFriendRequests(context, new FriendRequest[]{friendRequest});
                RemarkIntentService.updateUnread(context);
                // The payload fills only the request slot; the other slots are passed as null.
                setPayload(MessageBuilder.createPayload(getType(), null, friendRequest, null, null, null));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void createNotification() {
        String contentTitle = RemarkUtils.getDisplayName(friendRequest.requestPerson);
        String contentText = friendRequest.message;

        NotificationCompat.Builder builder = getNotificationBuilder().setContentTitle(contentTitle)
                .setContentText(contentText);
        // The request id is cast to int, and the same value also seeds every pending-intent
        // request code below.
        notificationId = (int) friendRequest.requestid;
        Intent agreeIntent = new Intent(context, RemarkIntentService.class);
        agreeIntent.putExtra("com.ralnevia.android.extra.action.type", "com.ralnevia.android.action.agree.request");
        agreeIntent.putExtra("com.ralnevia.android.extra.notification.id", notificationId);
        agreeIntent.putExtra("com.ralnevia.android.extra.request.person", friendRequest.requestPerson);
        agreeIntent.putExtra("com.ralnevia.android.extra.request", friendRequest);

        Intent ignoreIntent = new Intent(context, RemarkIntentService.class);
        ignoreIntent.putExtra("com.ralnevia.android.extra.action.type", "com.ralnevia.android.action.ignore.request");
        ignoreIntent.putExtra("com.ralnevia.android.extra.notification.id", notificationId);
        // Unlike the agree intent, the ignore intent carries no request person extra.
        ignoreIntent.putExtra("com.ralnevia.android.extra.request", friendRequest);

        // Request codes derived from the notification id keep the two service intents distinct
        // per request, so a newer request does not overwrite the extras of older notifications.
        PendingIntent agreePendingIntent = PendingIntent.getService(context, notificationId * 2, agreeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // With notificationId 7, agree uses code 14 and ignore uses 15, while id 8 uses 16 and 17,
        // so each request gets its own pair.
        PendingIntent ignorePendingIntent = PendingIntent.getService(context, notificationId * 2 + 1, ignoreIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.addAction(R.drawable.ic_check_black_24dp, context.getString(R.string.allow), agreePendingIntent);
        builder.addAction(R.drawable.ic_block_dp, context.getString(R.string.ignore), ignorePendingIntent);

        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle().bigText(contentText);
        builder.setStyle(bigStyle);

        Intent requestPreviewIntent = new Intent(context, FriendRequestActivity.class);
        requestPreviewIntent.putExtra("mqtt_message_extra", friendRequest);
        requestPreviewIntent.setClass(context, FriendRequestActivity.class);
        requestPreviewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        requestPreviewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        requestPreviewIntent.putExtra("run_from_notification", true);
        requestPreviewIntent.putExtra("notification_id_extra", notificationId);

        // This is an activity pending intent, so its request code may equal a number used by the
        // service intents above without matching them.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationId, requestPreviewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        notification = builder.build();
    }

    @Override
    public void notifyClient() {
        // Delivery happens only in interactive modes 4 or 2 and only with a callback; in any other
        // case the pending flag is left as it was.
        if ((getInteractiveMode() == 4 || getInteractiveMode() == 2)
                && getMessageCallback() != null) {
            try {
                getMessageCallback().onMessage(getPayload());
                // Pending is cleared only after onMessage returns, so a RemoteException leaves the
                // message pending.
                setPending(false);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
