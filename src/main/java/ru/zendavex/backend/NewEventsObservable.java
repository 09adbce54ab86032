/*
 * Listens for the long-polling broadcasts and turns each update array into two flags, hasNewViews
 * and hasNewLikes, then notifies all registered observers with the raw data. The receiver is
 * registered with the given context in the constructor. Observers are notified only after the
 * flags have been updated.
 */
package ru.zendavex.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to observe and get data from Long Polling service
 */
public class NewEventsObservable extends Observable {

    public boolean hasNewViews = false;
    public boolean hasNewLikes = false;


    private Object lastData = null;
    private BroadcastReceiver receiver;

    public NewEventsObservable(Context context) {
        super();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent == null || intent.getExtras() == null)
                    return;

                lastData = intent.getExtras().get("data");

                try {
                    JSONArray array = new JSONArray(lastData.toString());
                    // Scans from the last update backwards; the first entry holding "count" sets
                    // both flags from its look_new and like_new values and ends the scan. Entries
                    // without "count" clear both flags, so an array with no "count" entry leaves
                    // both false, while an empty array leaves them unchanged.
                    for (int i = array.length() - 1; i >= 0; i--) {
                        if (array.getJSONObject(i).has("count")) {
                            JSONObject json = array.getJSONObject(i).getJSONObject("count");
                            // A missing look_new counts as 0, so the flag becomes false.
                            if(json.optInt("look_new", 0) != 0)
                                hasNewViews = true;
                            else
                                hasNewViews = false;
                            if(json.optInt("like_new", 0) != 0) {
                                hasNewLikes = true;
                                break;
                            } else
                                hasNewLikes = false;
                            break;
                        } else {
                            hasNewViews = false;
                            hasNewLikes = false;
                        }
                    }
                } catch (JSONException e) {
                    // After a parse error, observers are still notified, and the flags may still
                    // hold values from an earlier broadcast.
                    e.printStackTrace();
                }

                // notifyObservers does nothing unless setChanged is called first.
                setChanged();
                notifyObservers(lastData);
            }
        };
        context.registerReceiver(receiver, new IntentFilter("ru.zendavex.backend.LongPollingObservable"));

    }
}
