// Stand-in for the Flurry analytics SDK's FlurryAgent (no registry serves it): sessions are counted and logged, nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static String apiKey;
    private static int openSessions;

    private FlurryAgent() {
    }

    public static void init(Context context, String key) {
        apiKey = key;
        Log.d(TAG, "init " + key);
    }

    /** One call an activity start; the session stays open while any activity has started it. */
    public static synchronized void onStartSession(Context context) {
        openSessions++;
        Log.d(TAG, "session start " + context.getClass().getSimpleName() + " (" + openSessions + " open, key " + apiKey + ")");
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
        Log.d(TAG, "session end " + context.getClass().getSimpleName() + " (" + openSessions + " open)");
    }
}
