/*
 * Activity that receives a tapped push notification, a view-type deep link or an install-referrer
 * launch, and turns it into a recorded statistic and a navigation step. It takes the deep link
 * from the intent data or the extras, appends a "push" event to a JSON array kept in private
 * SharedPreferences on a background task guarded by statsLock, and then routes the push. If the
 * home screen is already live, it writes the push data into that screen's fields; otherwise it
 * starts SplashActivity with the data. It finishes itself in every path.
 */
package ru.zendavex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.ui.SplashActivity;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.ProgressTask;

public class AfterPushLauncher extends Activity {

    private static final String TAG = AfterPushLauncher.class.getSimpleName();
    private SharedPreferences statsPrefs;

    /**
     * Public and static, so any code touching the "push_statistics_queue" preference can serialize
     * its read-modify-write against the one below; without it, two launches could each read the
     * same old array and one appended event would be lost.
     */
    public static Object statsLock = new Object();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        final String action = intent.getAction();
        String deeplink = null;
        final Uri data = intent.getData();
        // Only a view-style launch with non-null data supplies the deep link here, and it then
        // takes priority over any "deeplink" extra read below.
        if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_VIEW.equals(action) || Intent.CATEGORY_BROWSABLE.equals(action)) {
            if (data != null) {
                Log.v("TEST", "AfterPushLauncher is runned:action:" + action + " deeplink:" + data);
                deeplink = data.toString();
            }
        }
        Bundle extras = intent.getExtras();

        String sender = null;
        String msg = "";
        String pid = null;
        boolean notifyIscanceled = false;
        int type = 0;

        if (extras != null) {
            Log.i(TAG, "AfterPushLauncher intent extras " + extras);
            sender = extras.getString("sender");
            msg = extras.getString("message");
            type = extras.getInt("type", 0);
            pid = extras.getString("pid");
            // The extra is a fallback, used only when the intent data gave no link, as with the
            // notification intents built by GCMIntentService.
            if (deeplink == null)
                deeplink = extras.getString("deeplink");
            notifyIscanceled = extras.getBoolean("notifyIscanceled");
        }

        // A cancelled-notification flag ends the activity before anything is recorded or routed.
        if (notifyIscanceled) {
            finish();
            return;
        }

        if (statsPrefs == null)
            statsPrefs = getSharedPreferences("push_statistics_queue", Context.MODE_PRIVATE);
        Log.i("TEST", "about to add push statistics " + this);
        // Final copies are needed because the anonymous task below captures them.
        final String pushDeeplink = deeplink;
        final int pushType = type;
        final String pushExt = pid;
        new ProgressTask(null) {
            @Override
            protected Void doInBackground(Object... params) {
                synchronized (statsLock) {
                    // An empty default means no queue exists yet; a stored string that fails to
                    // parse is logged and replaced by a fresh empty array, so its old entries are
                    // dropped when the array is written back.
                    String queueStr = statsPrefs.getString("push_statistics_queue", "");
                    JSONArray jsonArray = new JSONArray();
                    if (queueStr.length() > 0) {
                        try {
                            jsonArray = new JSONArray(queueStr);
                            Log.v("TEST", "STAT IN:" + queueStr.toString() + " " + this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        JSONObject object = new JSONObject();
                        object.put("event", "push");
                        // The event has one of two shapes: {"event":"push","deeplink":link} when a
                        // link exists, otherwise {"event":"push","value":"3","ext":pid} for type
                        // 3, with the type stored as a string and "ext" present only when pid is
                        // set.
                        if (pushDeeplink != null) {
                            object.put("deeplink", pushDeeplink);
                        } else {
                            object.put("value", String.valueOf(pushType));
                            if (pushExt != null)
                                object.put("ext", pushExt);
                        }
                        jsonArray.put(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // commit() writes synchronously, which is acceptable on this background
                    // thread, and it happens inside the lock so the next reader sees the appended
                    // event.
                    statsPrefs.edit().putString("push_statistics_queue", jsonArray.toString()).commit();
                    Log.v("TEST", "STAT OUT:" + jsonArray.toString() + " " + this);
                }
                return null;
            }
        }.executeThreadPool(new Object[0]);


        // Routing requires the application singleton to exist and be initialized, a live
        // UserHomeActivity instance and an application status of at least 2; only then is the data
        // placed into the home activity's fields for it to pick up. The statistics task may still
        // be running when finish() is called.
        if (LPApplication.getInstance() != null && LPApplication.isInitialized() && UserHomeActivity.getInstance() != null && LPApplication.getInstance().getStatus() >= 2) {
            UserHomeActivity.getInstance().startedFromNotification = true;
            UserHomeActivity.getInstance().counter = type;
            UserHomeActivity.getInstance().lastValue = sender;
            UserHomeActivity.getInstance().deepLink = deeplink;
            finish();
        } else {
            // SINGLE_TOP reuses a splash screen already at the top of the stack; pid is not
            // forwarded and is only kept in the statistics event.
            Intent i = new Intent(AfterPushLauncher.this, SplashActivity.class);
            i.putExtra("isStartedFromNotification", true).putExtra("messagetimestamp", System.currentTimeMillis()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            if (sender != null) {
                i.putExtra("sender", sender);
                Log.i(TAG, "sender " + sender);
            }
            if (msg != null) {
                i.putExtra("message", msg);
                Log.i(TAG, "msg " + msg);
            }
            if (deeplink != null) {
                i.putExtra("deeplink", deeplink);
                Log.i(TAG, "deeplink " + deeplink);
            }
            i.putExtra("type", type);
            startActivity(i);

            finish();
        }

    }
}
