// Stand-in for Firebase Messaging's RemoteMessage: the push's string extras as its data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Drops only "from"; Firebase also drops its reserved google. and gcm. keys.
            if (value instanceof String && !"from".equals(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
