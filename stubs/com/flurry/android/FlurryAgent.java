// Stand-in for Flurry Analytics: logs the events, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean logEnabled;

    private FlurryAgent() {}

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String apiKey) {
        Log.v(TAG, "stand-in: init, nothing is sent");
    }

    /**
     * Unlike Flurry, events are dropped here unless logging is on.
     */
    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (logEnabled) {
            Log.v(TAG, "stand-in, not sent: " + eventId + " " + parameters);
        }
    }
}
