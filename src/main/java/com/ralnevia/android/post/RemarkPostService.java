/*
 * Posts remarks in the background and reports to a bound client over Messengers. A client binds,
 * sends what 0 with its replyTo to register, then what 2 with a post info; startPosting runs a
 * RemarkPostTask with this service as callback under a foreground upload notification. Progress,
 * success and final failure go back as what 1, 3 and 4. Failures are retried on a delay until the
 * retry limit; a final failure shows a notification whose Retry action restarts the post through
 * onStartCommand. activePosts decides when foreground ends and the service may stop.
 */
package com.ralnevia.android.post;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.ralnevia.android.AppConstants;
import com.ralnevia.android.R;
import com.ralnevia.android.RemarkPostCallback;
import com.ralnevia.android.RemarkPostManager;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.meta.RemarkPostStatus;
import com.ralnevia.android.nano.RemarkProtos;

import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

/**
 * A service to post Remark
 */
public class RemarkPostService extends Service implements Handler.Callback, RemarkPostCallback{

    private static final String TAG = RemarkPostService.class.getSimpleName();

    /**
     * Set by a what 0 message; until then each reply to the client is skipped.
     */
    private Messenger replyMessenger;
    /**
     * Created in onCreate; retry tasks are posted to it.
     */
    private android.os.Handler handler;

    // notification fields
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Set only by start commands in onStartCommand; stopIfIdle calls stopSelf only when it is
     * true, since a service that was only bound ends once its clients unbind.
     */
    private boolean keepAlive = false;

    // Ids of the posts started and not yet finished, including those waiting for a retry; a
    // failure reported twice for one post counts once, and may arrive off the main thread.
    private final Set<String> activePosts = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Messages from bound clients reach handleMessage through this Handler.
     */
    private final Messenger messenger = new Messenger(new Handler(this));

    /**
     * Ends a post that used up its retries: tells the client, stores the post as failed, shows a
     * notification with a Retry action, cancels the post in the manager and lets the service stop
     * if no post is active.
     */
    private void notifyPostFailed(RemarkPostInfo remarkPostInfo){
        Message message = Message.obtain();
        message.what = 4;
        Bundle bundle = new Bundle();
        bundle.putString("bundle_data_remark_post_info_id", remarkPostInfo.getPostId());
        bundle.putParcelable("msg_send_remark_bundle_data", remarkPostInfo);
        message.setData(bundle);
        try{
            if (replyMessenger != null) {
                replyMessenger.send(message);
            }
        }catch (RemoteException e){
            e.printStackTrace();
        }

        remarkPostInfo.setStatus(RemarkPostStatus.REMARK_POST_STATUS_FAILED);

        RemarkDbHelper.savePostInfo(this,remarkPostInfo);
        RemarkDbHelper.saveRemarkWithMessages(this, remarkPostInfo, false, (RemarkProtos.RemarkPB) null);

        // Random id from 1 to 1024; it also goes into the retry intent so onStartCommand can
        // cancel this notification.
        int notifyId = new Random().nextInt(1024) + 1;

        Intent retryIntent = new Intent(this, RemarkPostService.class);
        retryIntent.putExtra("msg_send_remark_bundle_data", remarkPostInfo);
        retryIntent.putExtra("msg_notification_id", notifyId);
        retryIntent.setAction("action.remark.post.resend");

        // The request code is drawn separately; if it matches a live pending intent for the same
        // action, FLAG_UPDATE_CURRENT replaces that one's extras instead of making a new one.
        PendingIntent pendingRetryIntent = PendingIntent.getService(
                this,
                new Random().nextInt(1024) + 1,
                retryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The 1 filled into the format counts the single failed post this notification is for.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder
                .setContentTitle((CharSequence) getString(R.string.warning_post_failed))
                .setContentText(String.format(getString(R.string.formats_remark_failed_with), 1))
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setCategory(Notification.CATEGORY_SOCIAL)
                .addAction(R.drawable.ic_fab_send, getString(R.string.format_retry), pendingRetryIntent)
                .setDefaults(3)
                .setPriority(0)
                .setLights(0xFF00FF00, 150, 850);

        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        notificationManagerCompat.notify(notifyId, builder.build());

        RemarkDbHelper.savePostInfo(this, remarkPostInfo);
        RemarkPostManager.getInstance().cancel(remarkPostInfo);

        stopIfIdle(remarkPostInfo);
    }

    /**
     * Reports progress to the client and moves the upload bar; percentMoved is a fraction, e.g.
     * 0.375 becomes (int)37.5 = 37 of 100.
     */
    private void notifyUploadProgress(RemarkPostInfo remarkPostInfo, double percentMoved){
        // set up message to notify UI
        Message message = Message.obtain();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putDouble("msg_on_upoad_progress_update_bundle_data", percentMoved);
        bundle.putString("bundle_data_remark_post_info_id", remarkPostInfo.getPostId());
        message.setData(bundle);

        if (replyMessenger != null) {
            try {
                replyMessenger.send(message);
            }catch (RemoteException e){
                e.printStackTrace();
            }
        }

        if (notificationBuilder != null){
            notificationBuilder.setProgress(100, (int)(percentMoved * 100), false);
            // Reuses the foreground notification id, so this updates the notification
            // startForeground showed rather than adding one.
            NotificationManagerCompat.from(this).notify(AppConstants.UPLOAD_NOTIFICATION_ID, notificationBuilder.build());
        }

    }

    /**
     * remarkPostInfo may be null: the reply then carries only the remark, and stopIfIdle still
     * checks whether any post is active.
     */
    private void notifyPostSuccess(RemarkPostInfo remarkPostInfo, RemarkProtos.RemarkPB remark){
        Logger.debug(TAG, "post remark success");
        Message m = Message.obtain();
        m.what = 3;
        Bundle b = new Bundle();
        b.putParcelable("bundle_data_remark", remark);
        if (remarkPostInfo != null){
            b.putString("bundle_data_remark_post_info_id", remarkPostInfo.getPostId());
            b.putParcelable("msg_send_remark_bundle_data", remarkPostInfo);
        }
        m.setData(b);
        try{
            if (replyMessenger != null) {
                replyMessenger.send(m);
            }
        }catch (RemoteException e){
            e.printStackTrace();
        }

        if (remarkPostInfo != null){
            RemarkPostManager.getInstance().cancel(remarkPostInfo);
        }
        stopIfIdle(remarkPostInfo);
    }

    private void stopIfIdle(RemarkPostInfo remarkPostInfo){
        // Counts the post as finished; once none remain, drops foreground and its notification,
        // but only stops the service once keepAlive was set by a start command.
        if (remarkPostInfo != null){
            activePosts.remove(remarkPostInfo.getPostId());
        }
        if (!activePosts.isEmpty()){
            return;
        }
        stopForeground(true);
        if (keepAlive){
            stopSelf();
        }
    }

    /**
     * Returns false, so the Handler's own handleMessage runs after this one.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case 0:
                this.replyMessenger = msg.replyTo;
                break;
            case 2:
                if (msg.getData().containsKey("msg_send_remark_bundle_data")){
                    RemarkPostInfo remarkPostInfo = msg.getData().getParcelable("msg_send_remark_bundle_data");
                    if (remarkPostInfo != null){
                        // Resetting the status to prepare keeps startPosting from skipping a post
                        // that arrives marked success or posting.
                        remarkPostInfo.setStatus(RemarkPostStatus.REMARK_POST_STATUS_PREPARE);
                        startPosting(remarkPostInfo);
                    }
                }
                break;
        }
        return false;
    }

    // Preparing and compressing the media show as the indeterminate bar that startPosting set.
    @Override
    public void onPostStarted(RemarkPostInfo postInfo) {
    }

    @Override
    public void onCompressStart(RemarkPostInfo postInfo) {
    }

    @Override
    public void onCompressProgress(RemarkPostInfo postInfo) {
    }

    @Override
    public void onCompressFinished(RemarkPostInfo postInfo) {
    }

    @Override
    public void onPostProgress(RemarkPostInfo postInfo, double percentComplete) {
        notifyUploadProgress(postInfo, percentComplete);
    }

    @Override
    public void onPostSuccess(RemarkPostInfo postInfo, RemarkProtos.RemarkPB remark) {
        notifyPostSuccess(postInfo, remark);
    }

    @Override
    public void onPostFailed(RemarkPostInfo postInfo) {
        // Below the limit the retry count goes up and the same post info is started again after
        // getRetryDelay; its id stays in activePosts meanwhile, so foreground is kept.
        if (postInfo.isOverRetryLimit()){
            notifyPostFailed(postInfo);
        }else {
            postInfo.setRetryCount(postInfo.getRetryCount() + 1);
            Logger.warn(TAG, "onPostRemarkFailed: retry after " + postInfo.getRetryDelay());
            handler.postDelayed(new RetryTask(postInfo), postInfo.getRetryDelay());
        }
    }

    /**
     * Runs on handler and restarts the post with its raised retry count; startPosting still skips
     * it if its status is success or posting by then.
     */
    class RetryTask implements Runnable{
        private RemarkPostInfo postInfo;

        public RetryTask(RemarkPostInfo postInfo){
            this.postInfo = postInfo;
        }

        @Override
        public void run() {
            startPosting(postInfo);
        }
    }

    /**
     * Does nothing for a null post or one marked success or posting; otherwise shows the
     * indeterminate bar in foreground, records the id in activePosts before the task runs, and
     * starts a new task. Needs notificationBuilder from onCreate.
     */
    private void startPosting(RemarkPostInfo postInfo){
        if (postInfo != null && postInfo.getStatus() != RemarkPostStatus.REMARK_POST_STATUS_SUCCESS
                && postInfo.getStatus() != RemarkPostStatus.REMARK_POST_STATUS_POSTING){
            notificationBuilder.setProgress(100, 100, true);
            startForeground(AppConstants.UPLOAD_NOTIFICATION_ID, notificationBuilder.build());

            // post
            activePosts.add(postInfo.getPostId());
            RemarkPostTask remarkPostTask = new RemarkPostTask(this, this);
            remarkPostTask.execute(postInfo);
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();

        notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setContentTitle((CharSequence) getString(R.string.notification_upload_progress_title));
        notificationBuilder.setContentText(getString(R.string.notification_upload_progress_message));
        notificationBuilder.setProgress(100, 100, true);
        notificationBuilder.setSmallIcon(R.drawable.ic_stat_notification);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setCategory(Notification.CATEGORY_SOCIAL);

        handler = new android.os.Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null){
            // Handles the resend sent by the failure notification's Retry action, and a request to
            // keep the service alive after clients unbind.
            switch (intent.getAction()){
                case "action.remark.post.resend":
                    RemarkPostInfo postInfo = intent.getParcelableExtra("msg_send_remark_bundle_data");
                    // Removes the failure notification by the id stored in the retry intent; 0 if
                    // it is absent.
                    NotificationManagerCompat.from(this).cancel(intent.getIntExtra("msg_notification_id", 0));
                    if (postInfo != null){
                        postInfo.setStatus(RemarkPostStatus.REMARK_POST_STATUS_PREPARE);
                        startPosting(postInfo);
                    }
                    // Set even when the post info is missing.
                    keepAlive = true;
                    break;
                case "action.prevent.destroy.after.unbind":
                    Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                    keepAlive = true;
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * Drops foreground when the client unbinds, even with posts still active; the next
     * startPosting calls startForeground again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        stopForeground(true);
        return super.onUnbind(intent);
    }
}
