/*
 * Retries publishing a smile through the app's remote message service, keyed by chat id plus
 * message id. A RemoteException is only printed, and the scheduler still counts the attempt.
 */
package com.ralnevia.android.message;

import android.content.Context;
import android.os.RemoteException;

import com.ralnevia.android.RemarkApp;
import com.ralnevia.android.message.payload.SmilePayload;

public class SmileRetryScheduler extends RetryScheduler<SmilePayload> {

    public SmileRetryScheduler(Context context) {
        super( context );
    }

    @Override
    protected String retryKey(SmilePayload smilePayload) {
        // Plain concatenation, e.g. chat "7_42" and message "9" give "7_429".
        return smilePayload.getChatId( ) + smilePayload.getMessageId( );
    }

    @Override
    protected void performRetry(RetryEntry retry) {

        if (retry != null && retry.getMessage( ) != null) {
            SmilePayload smilePayload = retry.getMessage( );
            try {
                RemarkApp.getMessageService( ).publishSmile( smilePayload.getChatId( ),
                        smilePayload.getMessageId( ) );
            } catch ( RemoteException e ) {
                e.printStackTrace( );
            }
        }
    }
}
