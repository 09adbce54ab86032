// Stand-in for Firebase Remote Config: the defaults are read from the app's XML resource
// (<defaultsMap><entry><key/><value/></entry></defaultsMap>); fetch finishes at once with the remote
// values that a run or a test has set (as the service's console would), and activateFetched puts them
// over the defaults.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private static final Map<String, String> remote = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, String> fetched = new ConcurrentHashMap<>();
    private final Map<String, String> active = new ConcurrentHashMap<>();

    private FirebaseRemoteConfig() {}

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            FirebaseApp.getInstance();
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** A value set on the service, as its console would; the app sees it after its next fetch and activateFetched. */
    public static void setRemoteValue(String key, String value) {
        remote.put(key, value);
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {}

    public void setDefaults(int resourceId) {
        XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText().trim();
                    else if ("value".equals(tag)) value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName())) {
                        if (key != null && value != null) values.put(key, value);
                        key = null;
                        value = null;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("FirebaseRemoteConfig", "cannot read the defaults", e);
        } finally {
            parser.close();
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        // The cache expiration is ignored, so every call copies the current remote values;
        // Firebase serves cached values within that time.
        fetched.putAll(remote);
        return Tasks.forResult(null);
    }

    public boolean activateFetched() {
        if (fetched.isEmpty()) return false;
        // Merges over earlier activated values, so a key no longer in the remote set keeps its old
        // value; Firebase replaces the whole active set.
        active.putAll(fetched);
        fetched.clear();
        return true;
    }

    public boolean getBoolean(String key) {
        String v = value(key);
        // Firebase also reads "t" and "y" as true; here they give false.
        return v != null && (v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on"));
    }

    public long getLong(String key) {
        try {
            return value(key) != null ? Long.parseLong(value(key)) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private String value(String key) {
        return active.containsKey(key) ? active.get(key) : values.get(key);
    }
}
