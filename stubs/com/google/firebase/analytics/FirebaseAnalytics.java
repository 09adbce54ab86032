// Stand-in for Firebase Analytics: logs events and user properties, sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.v(TAG, "stand-in, not sent: event " + name + " " + params);
    }

    public void setUserProperty(String name, String value) {
        Log.v(TAG, "stand-in, not sent: user property " + name + "=" + value);
    }

    public void setUserId(String id) {
        Log.v(TAG, "stand-in, not sent: user id " + id);
    }
}
