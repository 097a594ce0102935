/*
 * Carries out the buttons of the app's push notifications and some of the updates that pushes
 * start. Two static helpers, updateFriendsList and sendFriendRequest, start this service with an
 * action extra; the other helpers broadcast or write straight away on the caller's thread.
 * onHandleIntent switches on the action string. The friend-request cases call the server and
 * leave: only a later success callback with an accepted code updates the database and cancels the
 * notification, through the application context captured beforehand. Each notification is
 * cancelled by the id its intent carries.
 */
package com.ralnevia.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevia.android.api.ApiClient;
import com.ralnevia.android.api.ModelBroadcaster;
import com.ralnevia.android.api.TokenInterceptor;
import com.ralnevia.android.message.MessageManager;
import com.ralnevia.android.message.payload.LogoutPayload;
import com.ralnevia.android.message.payload.PublishPayload;
import com.ralnevia.android.message.payload.PushSeen;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.nano.RemarkProtos.FriendRequest;
import com.ralnevia.android.nano.RemarkProtos.MessagePB;
import com.ralnevia.android.nano.RemarkProtos.Person;
import com.ralnevia.android.nano.RemarkProtos.RemarkPB;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.RemarkPreferences;
import com.ralnevia.android.util.RemarkUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Runs the actions of the push notifications' buttons (resend or delete a failed message, allow or
 * ignore a friend request, add a suggested friend, a dismissed chat notification) and the app-wide
 * updates that pushes start, each keyed by the action type extra.
 */
public class RemarkIntentService extends IntentService {

    /**
     * Key of the extra whose value picks the branch in onHandleIntent; the ACTION_ strings below
     * are its values and must match the case labels exactly.
     */
    private static final String EXTRA_ACTION_TYPE = "com.ralnevia.android.extra.action.type";
    private static final String ACTION_REPUBLISH_MESSAGE = "com.ralnevia.android.action.republish.message";
    private static final String ACTION_CANCEL_MESSAGE = "com.ralnevia.android.action.cancel.message";
    private static final String ACTION_DELETE_NOTIFICATION = "com.ralnevia.android.action.delete.notification";
    private static final String ACTION_AGREE_REQUEST = "com.ralnevia.android.action.agree.request";
    private static final String ACTION_IGNORE_REQUEST = "com.ralnevia.android.action.ignore.request";
    private static final String ACTION_SEND_FRIEND_REQUEST = "com.ralnevia.android.action.send.friend.request";
    private static final String ACTION_UPDATE_FRIENDS_LIST = "com.ralnevia.android.action.update.friends.list";

    public RemarkIntentService() {
        super(RemarkIntentService.class.getSimpleName());
    }

    /**
     * Saves the person (with its friend flag) and then has the friends list reload.
     */
    public static void updateFriendsList(Context context, Person person) {
        context.startService(new Intent(context, RemarkIntentService.class)
                .putExtra(EXTRA_ACTION_TYPE, ACTION_UPDATE_FRIENDS_LIST)
                .putExtra("com.ralnevia.android.extra.person", person));
    }

    /**
     * Unlike updateFriendsList, this and the helpers below do not go through the service: they
     * broadcast on the caller's thread.
     */
    public static void updatePerson(Context context, Person person) {
        ModelBroadcaster.sendUpdate(context, person);
    }

    public static void updateSeenBy(Context context, PushSeen pushSeen) {
        ModelBroadcaster.sendUpdate(context, pushSeen);
    }

    public static void deleteRemark(Context context, RemarkPB remark) {
        ModelBroadcaster.sendDelete(context, remark);
    }

    public static void updateUnread(Context context) {
        RemarkDbHelper.broadcastUnreadRequestCount(context);
    }

    public static void updateUnreadMessage(Context context) {
        RemarkDbHelper.broadcastUnreadMessageCount(context);
    }

    public static void notifyNewFeed(Context context) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.ralnevia.android.local.auto.refresh.new.feed"));
    }

    /**
     * The account was signed in elsewhere: this device signs out, and the open screen (or the
     * login screen, through the force_logout flag) tells the user.
     */
    public static void forceLogout(Context context, LogoutPayload payload) {
        // The flag is set before signing out and before the local broadcast, so that a screen
        // reacting to the broadcast, or a login screen opened afterwards, can already read it.
        RemarkPreferences.getInstance(context).putBoolean("force_logout", true);
        RemarkUtils.logout(context);
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("com.ralnevia.android.local.force.logout"));
    }

    public static void sendFriendRequest(Context context, Person person) {
        context.startService(new Intent(context, RemarkIntentService.class)
                .putExtra(EXTRA_ACTION_TYPE, ACTION_SEND_FRIEND_REQUEST)
                .putExtra("com.ralnevia.android.extra.person", person));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Switching on a null string would throw a NullPointerException, so a missing intent or
        // action extra ends the call with nothing done.
        if (intent == null || intent.getStringExtra(EXTRA_ACTION_TYPE) == null) {
            return;
        }
        final Context context = getApplicationContext();
        // An action string that matches no case falls through the switch and does nothing.
        switch (intent.getStringExtra(EXTRA_ACTION_TYPE)) {
            case ACTION_REPUBLISH_MESSAGE: {
                PublishPayload payload = intent.getParcelableExtra("com.ralnevia.android.extra.publish.payload");
                // When the extra is missing, id 0 is cancelled. The notification goes before the
                // message is handed to MessageManager for sending again.
                cancelNotification(context, intent.getIntExtra("com.ralnevia.android.extra.notification.id", 0));
                MessageManager.getInstance(context).publishPayload(payload);
                break;
            }
            case ACTION_CANCEL_MESSAGE: {
                PublishPayload payload = intent.getParcelableExtra("com.ralnevia.android.extra.publish.payload");
                cancelNotification(context, intent.getIntExtra("com.ralnevia.android.extra.notification.id", 0));
                // Only the chat id and message id are copied into a bare MessagePB, which is
                // enough to find the stored row to delete and to tell listeners what to drop.
                MessagePB message = new MessagePB();
                message.chatId = payload.getMessage().getChatId();
                message.messageId = payload.getMessage().getMessageId();
                RemarkDbHelper.deleteMessage(context, message);
                ModelBroadcaster.sendDelete(context, message);
                break;
            }
            case ACTION_DELETE_NOTIFICATION:
                // This action reads its id from a different extra key, notification_id_extra, and
                // cancels through MessageManager rather than through cancelNotification.
                MessageManager.getInstance(context).cancelNotification(intent.getIntExtra("notification_id_extra", 0));
                break;
            case ACTION_AGREE_REQUEST: {
                final FriendRequest request = intent.getParcelableExtra("com.ralnevia.android.extra.request");
                final Person person = intent.getParcelableExtra("com.ralnevia.android.extra.request.person");
                final int notificationId = intent.getIntExtra("com.ralnevia.android.extra.notification.id", 0);
                // A client is built for each call with the token read now, so a token that changed
                // since the notification was posted is still the one sent.
                ApiClient.createWithInterceptor(new TokenInterceptor(AccountUtils.getToken(context))).getApi()
                        .acceptFriendRequest(request.requestid, new RequestCallback() {
                            @Override
                            void onDone() {
                                // The flag is set on the parcelled copy before updateFriendsList,
                                // so the person saved by ACTION_UPDATE_FRIENDS_LIST is stored as a
                                // friend. That save runs later, as a new intent queued on this
                                // service.
                                person.isFriend = true;
                                updateFriendsList(context, person);
                                RemarkDbHelper.updateRequestStatus(context, request, FriendRequestStatus.FRIEND_REQUEST_STATUS_AGREE);
                                cancelNotification(context, notificationId);
                            }
                        });
                // The case ends as soon as the call is queued. If the call fails, the request
                // status and the notification stay as they were.
                break;
            }
            case ACTION_IGNORE_REQUEST: {
                final FriendRequest request = intent.getParcelableExtra("com.ralnevia.android.extra.request");
                final int notificationId = intent.getIntExtra("com.ralnevia.android.extra.notification.id", 0);
                ApiClient.createWithInterceptor(new TokenInterceptor(AccountUtils.getToken(context))).getApi()
                        .deleteFriendRequest(request.requestid, new RequestCallback() {
                            @Override
                            void onDone() {
                                RemarkDbHelper.updateRequestStatus(context, request, FriendRequestStatus.FRIEND_REQUEST_STATUS_IGNORE);
                                cancelNotification(context, notificationId);
                            }
                        });
                break;
            }
            case ACTION_SEND_FRIEND_REQUEST: {
                final Person person = intent.getParcelableExtra("com.ralnevia.android.extra.person");
                // sendFriendRequest puts no id under this key, so intents started that way read 0
                // here and cancel id 0.
                final int notificationId = intent.getIntExtra("notification_id_extra", 0);
                ApiClient.createWithInterceptor(new TokenInterceptor(AccountUtils.getToken(context))).getApi()
                        .sendFriendRequest(person.id,
                                String.format(context.getString(R.string.send_greeting_message), UserSession.nickname),
                                new Callback<Response>() {
                                    @Override
                                    public void success(Response response, Response rawResponse) {
                                        // FRIENDSHIP_REQUEST_ALREADY_EXISTS: the request stands.
                                        int code = RemarkUtils.getResponseCode(response);
                                        if (code == RemarkProtos.SUCCESS || code == RemarkProtos.FRIENDSHIP_REQUEST_ALREADY_EXISTS) {
                                            // The person is recorded as requested and the
                                            // notification cancelled only for those two codes. Any
                                            // other code, or a failed call, leaves both as they
                                            // were.
                                            RemarkDbHelper.saveRequestedUser(context, person);
                                            cancelNotification(context, notificationId);
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                    }
                                });
                break;
            }
            case ACTION_UPDATE_FRIENDS_LIST: {
                Person person = intent.getParcelableExtra("com.ralnevia.android.extra.person");
                // A one-element array reuses the bulk save; the local broadcast that follows then
                // has the friends list reload from the saved rows.
                RemarkDbHelper.savePersons(context, new Person[]{person});
                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent("com.ralnevia.android.local.broadcast.update.friends.list"));
                break;
            }
        }
    }

    private static void cancelNotification(Context context, int notificationId) {
        NotificationManagerCompat.from(context).cancel(notificationId);
    }

    /**
     * A friend request answered: SUCCESS, or FRIENDSHIP_REQUEST_NOT_EXISTS (already answered), ends it.
     */
    private abstract static class RequestCallback implements Callback<Response> {
        /**
         * Called only from success, and only for SUCCESS or FRIENDSHIP_REQUEST_NOT_EXISTS.
         */
        abstract void onDone();

        @Override
        public void success(Response response, Response rawResponse) {
            int code = RemarkUtils.getResponseCode(response);
            if (code == RemarkProtos.SUCCESS || code == RemarkProtos.FRIENDSHIP_REQUEST_NOT_EXISTS) {
                onDone();
            }
        }

        @Override
        public void failure(RetrofitError error) {
        }
    }
}
