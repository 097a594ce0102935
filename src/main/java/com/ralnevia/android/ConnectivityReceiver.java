/*
 * Wraps a receiver for the platform connectivity broadcast and turns each broadcast into calls on
 * one optional NetworkChangeListener. The owner calls register() and unregister() on the Context
 * given to the constructor, and the registered flag keeps unregister from running twice. Within
 * one broadcast the listener can get more than one call: onNoConnectivity when the broadcast
 * reports no connectivity, then onConnected and onAvailable based on the active network's state.
 */
package com.ralnevia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnevia.android.util.Logger;

public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG
            = ConnectivityReceiver.class.getSimpleName();

    private NetworkChangeListener listener;
    private IntentFilter intentFilter;
    private Context context;
    /**
     * Set by register and cleared by unregister, so repeated unregister calls skip the platform
     * call.
     */
    private boolean registered = false;

    public ConnectivityReceiver(final Context context) {
        this.context = context;
        intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Listener calls are skipped while no listener is set. When the active network is both
     * connected and available, the listener gets onConnected and then onAvailable with the same
     * NetworkInfo.
     */
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Logger.debug(TAG, "network change #1");

            // network out
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
                    && listener != null) {
                listener.onNoConnectivity();
            }

            // Null when there is no active network, in which case neither onConnected nor
            // onAvailable fires.
            NetworkInfo info = conn.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // full network connection
                if (listener != null) {
                    listener.onConnected(info);
                    Logger.debug(TAG, "network connected #2");
                }
            }

            if (info != null && info.isAvailable()) {
                // connection created but may not yet full connected
                if (listener != null) {
                    listener.onAvailable(info);
                    Logger.debug(TAG, "network available #3");
                }
            }
        }
    }

    public void register() {
        context.registerReceiver(this, intentFilter);
        registered = true;
    }

    public void unregister() {
        if (registered) {
            // The platform throws IllegalArgumentException for a receiver that is not registered;
            // it is ignored so the flag is still cleared.
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // do nothing
            }

            registered = false;
        }
    }

    public void setListener(final NetworkChangeListener listener) {
        this.listener = listener;
    }

    public interface NetworkChangeListener {
        void onNoConnectivity();

        void onConnected(NetworkInfo info);

        void onAvailable(NetworkInfo info);
    }
}
