/*
 * Generic retry loop for parcelable messages, run on one HandlerThread per scheduler. Subclasses
 * supply a key for each message and perform the retry itself. scheduleRetry adds an entry under
 * that key and posts a RetryRunnable, which keeps retrying with growing delays while the key stays
 * in pendingRetries. cancelRetry removes the key, which stops the runnable at its next run.
 */
package com.ralnevia.android.message;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;

import com.ralnevia.android.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class RetryScheduler<M extends Parcelable> {

    private static final String TAG = RetryScheduler.class.getSimpleName( );

    private final HandlerThread RETRY_HANDLER_THREAD = new HandlerThread( "retry_handler_thread" );
    /**
     * Keyed by retryKey. An entry stays here after its retries run out, until cancelRetry removes
     * it.
     */
    protected HashMap<String, RetryEntry> pendingRetries = new HashMap<String, RetryEntry>( );

    protected Context context;
    protected Handler handler;

    public RetryScheduler(Context context) {

        RETRY_HANDLER_THREAD.start( );
        this.context = context;
        handler = new Handler( RETRY_HANDLER_THREAD.getLooper( ) );
    }

    public void scheduleRetry(M message) {

        // A message whose key is already present is ignored, so the same key is never scheduled
        // twice while it remains in the map.
        boolean shouleRetry = true;
        for ( Map.Entry<String, RetryEntry> entry : pendingRetries.entrySet( ) ) {
            if ( entry.getKey( ).equals( retryKey(message) ) ) {
                shouleRetry = false;
                break;
            }
        }

        if ( shouleRetry ) {
            RetryEntry retry = new RetryEntry( message );
            pendingRetries.put( retryKey(message), retry );
            handler.postDelayed( new RetryRunnable( retry ), retry.getDelayMillis( ) );
        }
    }

    public void cancelRetry(String key) {
        pendingRetries.remove( key );
    }

    protected abstract String retryKey(M message);

    protected abstract void performRetry(RetryEntry push);

    protected class RetryRunnable implements Runnable {

        private RetryEntry entry;

        public RetryRunnable(RetryEntry entry) {

            this.entry = entry;
        }

        @Override
        public void run() {

            // With retryCount starting at 1, performRetry runs five times, at 10, 30, 60, 100 and
            // 150 seconds after scheduling. The run at 210 seconds only logs that the limit is
            // reached.
            if ( pendingRetries.get( retryKey( entry.getMessage( ) ) ) != null ) {
                if ( entry.canRetry( ) ) {
                    performRetry( entry );
                    entry.setRetryCount( entry.getRetryCount( ) + 1 );
                    handler.postDelayed( this, entry.getDelayMillis( ) );
                    Logger.debug( TAG, "retry after "
                            + TimeUnit.MILLISECONDS.toSeconds( entry.getDelayMillis( ) ) + " seconds" );
                } else {
                    Logger.debug( TAG, "max retry count reached" );
                }
            } else {
                Logger.debug( TAG, "has been removed from retry list" );
            }
        }
    }

    protected class RetryEntry {

        private M message;
        private int retryCount;

        public RetryEntry(M message) {
            this.message = message;
            retryCount = 1;
        }

        // delay grows linearly with the retry count
        public long getDelayMillis() {
            return 10000L * retryCount;
        }

        public int getRetryCount() {
            return retryCount;
        }

        public void setRetryCount(int retryCount) {
            this.retryCount = retryCount;
        }

        /**
         * True for counts 1 through 5, so performRetry runs at most five times per entry.
         */
        public boolean canRetry() {
            return retryCount <= 5;
        }

        public M getMessage() {
            return message;
        }
    }
}
