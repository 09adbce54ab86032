// Stand-in for AppsFlyer's AppsFlyerLib: logs tracking calls and events, sends nothing.
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String devKey) {
        Log.v(TAG, "stand-in: startTracking, nothing is sent");
    }

    /**
     * The project number is ignored here, while the real library keeps it.
     */
    public void setGCMProjectNumber(Context context, String projectNumber) {}

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.v(TAG, "stand-in, not sent: " + eventName + " " + eventValues + " user " + customerUserId);
    }
}
