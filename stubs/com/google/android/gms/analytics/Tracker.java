// Stand-in for Google Analytics' Tracker: logs each hit with the screen and the values set; sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> values = new HashMap<>();

    Tracker(String trackingId) {
        values.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void set(String key, String value) {
        values.put(key, value);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(values);
        hit.putAll(params);
        Log.v("GoogleAnalytics", "stand-in, not sent: " + hit);
    }
}
