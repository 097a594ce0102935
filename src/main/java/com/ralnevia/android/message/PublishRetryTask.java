/*
 * Republishes one payload on its own HandlerThread with a doubling delay, then reports a timeout.
 * The constructor, reached through start, starts a thread named after the message id and schedules
 * the first run after 8 seconds. Each run publishes, doubles the delay, and then either
 * reschedules or times out. cancel stops the thread and drops pending runs, which ends the retries
 * early.
 */
package com.ralnevia.android.message;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.ralnevia.android.message.payload.PublishPayload;
import com.ralnevia.android.message.payload.ResponseMessage;
import com.ralnevia.android.message.payload.ResponsePayload;
import com.ralnevia.android.nano.RemarkProtos;
import com.ralnevia.android.util.Logger;
import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

public class PublishRetryTask implements Runnable {

    private static final String TAG = PublishRetryTask.class.getSimpleName( );

    private Context context;
    private PublishPayload payload;
    /**
     * Delay in ms before the next run, doubled after each publish: 8000, 16000, 32000, 64000, then
     * 128000 passes the 80000 limit.
     */
    private int retryDelay = 8000;

    private HandlerThread thread;
    private Handler handler;

    private PublishRetryTask(Context context, PublishPayload payload) {
        this.context = context;
        this.payload = payload;
        thread = new HandlerThread( payload.getMessage( ).getMessageId( ) );
        thread.start( );
        handler = new Handler( thread.getLooper( ) );
        handler.postDelayed( this, retryDelay );
    }

    public static PublishRetryTask start(Context context, PublishPayload payload) {
        return new PublishRetryTask( context, payload );
    }

    @Override
    public void run() {

        // Publishes 8, 24, 56 and 120 seconds after start, four attempts in all, and takes the
        // timeout path right after the last.
        MessageManager.getInstance( context ).publishPayload( payload );
        // the delay doubles after every attempt until it reaches the limit
        retryDelay *= 2;
        if ( retryDelay >= 80000 ) {
            // The timeout is reported as a CHAT_RESPONSE with code 400 for this message id,
            // serialized with Gson and sent as a local broadcast. sendBroadcastSync delivers it to
            // receivers before returning.
            ResponsePayload responsePayload = new ResponsePayload( );
            responsePayload.setCode( 400 );
            responsePayload.setType( RemarkProtos.CHAT_RESPONSE );
            responsePayload.setMessage( new ResponseMessage( payload.getMessage( ).getMessageId( ) ) );

            Intent broadcast = new Intent( "com.ralnevia.android.local.broadcast.publish.retry.timeout" );
            Gson gson = new Gson( );
            String response = gson.toJson( responsePayload );
            Logger.debug( TAG, "send failed " + response );
            broadcast.putExtra( "com.ralnevia.android.local.broadcast.publish.retry.timeout.extra", response );
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcastSync(broadcast );
            // Then the retry manager is told about the message id, a retry notification is shown
            // and this task is cancelled.
            PublishRetryManager.notifyPublishSuccess( context, payload.getMessage( ).getMessageId( ) );
            MessageManager.getInstance(context).showRetryNotification(payload);

            cancel( );
        } else {
            Logger.debug( TAG, "publish retry after "
                    + TimeUnit.MILLISECONDS.toSeconds( retryDelay ) + " seconds" );
            handler.postDelayed( this, retryDelay );
        }
    }

    public void cancel() {
        if ( thread != null ) {
            // quitSafely (API 18 and later) lets messages already due finish first; quit drops all
            // of them.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
                thread.quitSafely( );
            } else {
                thread.quit( );
            }
        }
        if ( handler != null ) {
            handler.removeCallbacksAndMessages( null );
        }
    }

    public PublishPayload getPayload() {
        return payload;
    }
}
