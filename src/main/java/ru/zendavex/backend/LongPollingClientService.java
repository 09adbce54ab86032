/*
 * Keeps a long-polling loop against the server running on a background thread and re-broadcasts
 * each batch of updates as a broadcast with the action
 * "ru.zendavex.backend.LongPollingObservable", which NewEventsObservable listens for.
 * onStartCommand creates the network checker, the broadcast intent and the HTTP client, then calls
 * startPolling, so those objects exist before the loop runs. The loop idles while the app is not
 * in the home state or is offline. Otherwise it registers through registerOnServer to get an id,
 * ts and url, then fetches url/id/ts repeatedly, advancing ts from each reply. stopPolling, also
 * called by startPolling and onDestroy, flags the loop, cancels in-flight HTTP calls and cancels
 * the task.
 */
package ru.zendavex.backend;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.utill.InternetStatus;
import ru.zendavex.utill.ProgressTask;

/**
 * Service for polling server
 */
public class LongPollingClientService extends Service {
    private ProgressTask<Void, Void, Void> pollTask;
    private static final String TAG = LongPollingClientService.class.getSimpleName();

    private Intent pollIntent;
    private OkHttpClient httpClient;
    private InternetStatus networkChecker;

    /**
     * Created along with the service on the main thread, so broadcastResult posts its work to the
     * main looper.
     */
    private final Handler handler = new Handler();

    private boolean stopped = false;
    /**
     * Pause taken before every registration attempt, including the first.
     */
    private long retryDelayMs = 500;

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent i) {
        // Binding returns an empty binder that gives no access to the service.
        return binder;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        int result = super.onStartCommand(i, flags, startId);
        networkChecker = new InternetStatus(this);
        pollIntent = new Intent("ru.zendavex.backend.LongPollingObservable");
        // Every start command rebuilds the client and restarts the loop; the connect timeout is
        // read from resources in milliseconds.
        httpClient = new OkHttpClient.Builder().connectTimeout(getResources().getInteger(R.integer.long_poling_connection_timeout), TimeUnit.MILLISECONDS).build();
        startPolling();
        return result;
    }

    private void broadcastResult(Object result) {
        final Object data = result;

        // The same Intent object is reused for every broadcast; its "data" extra is overwritten on
        // the main thread with the JSON text of the update array.
        handler.post(new Runnable() {
            @Override
            public void run() {
                String s = data.toString();
                pollIntent.putExtra("data", s);
                sendBroadcast(pollIntent);
            }
        });
    }

    private JSONObject registerOnServer() {
        JSONObject json = null;
        int errno = -1;
        // Retries until the server answers with code 0 or the task is cancelled, and sends a
        // request only while the home screen is active; the json returned is from the last
        // attempt, or null if no request was made.
        while(!pollTask.isCancelled()) {
            try {
                try{ Thread.sleep(retryDelayMs); } catch (InterruptedException e) {}
                // Checked again after the sleep, so a cancel during the pause returns without
                // another request.
                if(pollTask.isCancelled())
                    return json;

                if(LPApplication.getInstance().isHomeActive()) {
                    Log.d("LONPOLLING", "Try to connect longpolling server");
                    ArrayList<NameValuePair> params = new ArrayList<>();
                    ApiResponse response = LPApplication.getInstance().getApiClient().sendRequest("a-lpool_init/", params, false);
                    Log.d("LONPOLLING", "longpolling server response:" + response.url);
                    errno = response.code;
                    json = response.json;
                } else
                    Log.d(TAG, "getActivateInfo: application is in background");
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }

            if(errno == 0)
                break;
        }

        return json;
    }

    private void startPolling() {

        // Cancels any previous task and its calls first; because that also sets stopped, the flag
        // is reset to false afterwards.
        stopPolling();

        stopped = false;

        pollTask = new ProgressTask<Void,Void,Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                // -1 forces registration on the first pass; any later nonzero errno, from
                // registration or from a poll reply, triggers registration again.
                int errno = -1;
                String lpUrl = null;
                String lpTs = null;
                String lpKey = null;
                JSONObject json = null;

                while(!isCancelled()) {

                    // leaving this block goes on to the stop check
                    poll:
                    try {
                        // While the app is absent, not in the home state, offline or its status is
                        // below 2, the loop sleeps 200 ms and skips to the stop check.
                        if(LPApplication.getInstance() == null || !LPApplication.getInstance().isHomeActive() || !networkChecker.isOnline() || LPApplication.getInstance().getStatus() < 2) {
                            try{ Thread.sleep(200); } catch (InterruptedException e) {}
                            if(isCancelled())
                                return null;
                            break poll;
                        }

                        if(errno != 0) {
                            Log.v("LONPOLLING", "try to register on longpolling server");
                            json = registerOnServer();
                            // A null json from registerOnServer throws here; errno is then still
                            // nonzero, so the next pass registers again after the catch's 500 ms
                            // pause.
                            lpKey = json.get("id").toString();
                            lpTs = json.get("ts").toString();
                            lpUrl = json.get("url").toString();
                            if(lpKey == null || lpTs == null || lpUrl == null)
                                break poll;
                            Log.v("LONPOLLING", "Register on longpolling server is OK");
                        }

                        // A registration reply without errno counts as 0, and polling proceeds.
                        errno = json.optInt("errno", 0);
                        if(errno != 0)
                            break poll;

                        // With url U, id K and ts 42, the request goes to U/K/42.
                        String result = fetchUrl(String.format("%s/%s/%s", lpUrl, lpKey, lpTs));

                        if(result != null && result.length() > 0) {
                            String lpResult = new String(result.getBytes(), "UTF-8");
                            Log.v("LONPOLLING", "long polling result:" + lpResult);
                            json = new JSONObject(lpResult);
                            // The next poll uses the ts from this reply, or "0" when the reply has
                            // none.
                            lpTs = json.optString("ts", "0");

                            errno = json.optInt("errno", 0);
                            // Updates are broadcast only when the reply's errno is 0; otherwise
                            // errno stays nonzero and the next pass re-registers.
                            if(errno == 0) {
                                // broadcast updates to observers

                                JSONArray list = json.getJSONArray("updates");
                                broadcastResult(list);


                            }
                        } else {
                            // a failed poll is tried again with the same key and ts, so no update is lost
                            try{ Thread.sleep(500); } catch (InterruptedException e) {}
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        try{ Thread.sleep(500); } catch (InterruptedException e1) {}
                    }

                    // Lets stopPolling end the loop at the end of a pass even if the task's cancel
                    // flag has not been seen yet.
                    if (stopped)
                        break;
                }

                return null;
            }
        };

        pollTask.executeThreadPool();
    }

    public void stopPolling() {
        stopped = true;
        // httpClient is created in onStartCommand, so this depends on that having run; cancelling
        // the calls unblocks a fetch that is in progress.
        httpClient.dispatcher().cancelAll();
        if (pollTask != null)
            pollTask.cancel(true);
    }

    @Override
    public void onDestroy() {
        stopPolling();
        super.onDestroy();
    }

    /**
     * Blocks until the whole body is read; any failure, including a call cancelled by stopPolling,
     * returns an empty string, which the loop treats as a failed poll.
     */
    public String fetchUrl(String url) {
        // Build the long polling request.
        Request request = new Request.Builder().url(url).build();

        try {
            return httpClient.newCall(request).execute().body().string();
        } catch(Exception e) {
            return "";
        }
    }

    public class LocalBinder extends Binder {

    }
}
