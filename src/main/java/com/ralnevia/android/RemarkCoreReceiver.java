/*
 * Reacts to system and app broadcasts: an incoming SMS is checked for a verification code and its
 * digits are rebroadcast inside the app, and boot or the app's own start action starts two
 * services. Media scanner, user-present and connectivity actions are only logged, and any other
 * action falls through the switch and does nothing.
 */
package com.ralnevia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

import com.ralnevia.android.message.MessageService;
import com.ralnevia.android.util.Logger;

/**
 * Listen to the system broadcast and do the corresponding updates.
 */
public class RemarkCoreReceiver extends BroadcastReceiver {
    private static final String TAG = RemarkCoreReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "android.provider.Telephony.SMS_RECEIVED":
                handleSmsReceived(context, intent);
                break;
            case Intent.ACTION_MEDIA_SCANNER_STARTED:
                Logger.debug(TAG, "scan start");
                break;
            case Intent.ACTION_MEDIA_SCANNER_FINISHED:
                Logger.debug(TAG, "scan finished");
                break;
            case Intent.ACTION_MEDIA_SCANNER_SCAN_FILE:
                // For this action getData() holds the uri of the scanned file.
                Logger.debug(TAG, "scan file " + intent.getData().toString());
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                Logger.debug(TAG, "boot complete");
                startServices(context);
                break;
            case "com.ralnevia.android.intent.action.START_PUSH_SERVICE":
                Logger.debug(TAG, "com.ralnevia.android.intent.action.START_PUSH_SERVICE");
                startServices(context);
                break;
            case Intent.ACTION_USER_PRESENT:
                Logger.debug(TAG, "user present");
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                Logger.debug(TAG, "connectivity changed");
                break;
        }
    }

    /**
     * Runs on both boot and the app's start action; startService on a service that is already
     * running delivers another start command, not a second instance.
     */
    private void startServices(Context context) {
        context.startService(new Intent(context, MessageService.class));
        context.startService(new Intent(context, Remark24IntentService.class));
    }

    private void handleSmsReceived(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        SmsMessage[] msgs = null;
        String sms = null;
        String origin = null;
        if (bundle != null) {
            // Each pdu is one part of a message that may have several parts; bodies are joined in
            // arrival order, and origin keeps the sender of the last part.
            Object[] pdus = (Object[]) bundle.get("pdus");
            msgs = new SmsMessage[pdus.length];
            for (int i = 0; i < msgs.length; i++) {
                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                origin = msgs[i].getOriginatingAddress();
                // sms starts as null, so the first part is appended to an empty string: "Your code
                // " and "is 4821." give "Your code is 4821."
                sms = (sms == null ? "" : sms) + msgs[i].getMessageBody();
            }
        }
        // origin stays null when the intent has no extras, so nothing is broadcast.
        if (origin != null) {
            if (isServiceNumber(context, origin) || bodyContainsVerifyCode(context, sms)) {
                Logger.debug(TAG, "onReceive " + origin);
                Intent vcodeIntent = new Intent("com.ralnevia.android.local.broadcast.vcode");
                // Every non-digit is stripped, so "Your code is 4821." becomes "4821"; any other
                // digits in the body are kept too.
                vcodeIntent.putExtra("com.ralnevia.android.local.broadcast.extra", sms.replaceAll("\\D", ""));
                // LocalBroadcastManager delivers the code only to receivers registered in this
                // app's process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(vcodeIntent);
            }
        }
    }

    private boolean isServiceNumber(Context context, String number) {
        String[] serviceNumbers = context.getResources().getStringArray(R.array.server_number);
        for (String num : serviceNumbers) {
            // Only the incoming number is trimmed; each entry of R.array.server_number must match
            // it exactly.
            if (num.equals(number.trim())) {
                return true;
            }
        }
        return false;
    }

    private boolean bodyContainsVerifyCode(Context context, String message) {
        String subString = context.getString(R.string.vcode_sms_subtring);
        // Case-sensitive substring test against the configured string resource.
        return message.contains(subString);
    }
}
