// Stand-in for Google Analytics v4's Tracker (no registry serves it): each hit is logged with the tracker's screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GoogleAnalytics";
    private static final List<Tracker> trackers = new ArrayList<>();

    private final String name;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String name) {
        this.name = name;
        synchronized (trackers) {
            trackers.add(this);
        }
    }

    static void sendActivityStart(String activityName) {
        synchronized (trackers) {
            for (Tracker tracker : trackers) {
                Map<String, String> hit = new HitBuilders.ScreenViewBuilder().build();
                hit.put("&cd", activityName);
                tracker.send(hit);
            }
        }
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        fields.put("&ate", enabled ? "1" : "0");
    }

    /** Kept for every later hit, as the real tracker does. */
    public void setScreenName(String screenName) {
        fields.put("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        Log.d(TAG, name + " " + hit);
    }
}
