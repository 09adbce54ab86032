/*
 * Sends a like request for a user on a background task and reports the outcome to a VoteListener
 * on the main thread. voteSympathy first cancels any unfinished earlier task, so only the latest
 * vote delivers a result. A cancelled AsyncTask does not call onPostExecute, so that task's
 * listener hears nothing. The task returns own_like on success, or null otherwise, in which case
 * deliverResult calls onError with the stored response.
 */
package ru.zendavex.vote;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;

/**
 * Class to vote sympathy for user
 */
public class VoteSympathy {

    private static final String LOG_TAG = "b";

    private AsyncTask<String, Void, String> task;

    public void voteSympathy(Context context, final VoteListener listener, String... params) {
        if( task != null && task.getStatus() != AsyncTask.Status.FINISHED )
            task.cancel(true);

        // three parameters are read below
        if (params == null || params.length < 3) {
            Log.e(LOG_TAG, "voteSympathy: wrong parameters");
            return;
        }

        // params[0] is passed as is, while params[1] and params[2] are parsed as integers; the
        // same array is handed to execute below.
        task = new AsyncTask<String, Void, String>() {
            private ApiResponse response = null;
            @Override
            protected String doInBackground(String... params) {
                response = LPApplication.getInstance().getApiClient().requestLikes(
                        params[0],
                        Integer.valueOf(params[1]),
                        Integer.valueOf(params[2])
                );

                // On failure the response is kept in the field, so that onError can pass it on.
                if(!response.success) {
                    Log.e(LOG_TAG, "errno " + response.code + ", " + response.message);
                    return null;
                }

                try {
                    // The JSON is read from the response's url field; errno defaults to 0 when
                    // absent, and own_like is returned as text.
                    JSONObject json = new JSONObject(response.url);
                    int errno = json.optInt("errno");
                    if(errno != 0) {
                        Log.e(LOG_TAG, "errno " + errno + ", " + response.message);
                        return null;
                    }

                    return json.getString("own_like");
                } catch (Exception e) {
                    Log.e(LOG_TAG, "", e);
                }


                return null;
            }

            @Override
            protected void onPostExecute(String result) {
                deliverResult(result);
            }

            protected void deliverResult(String data) {
                super.onPostExecute(data);

                // With a null listener the result is simply dropped.
                if (listener == null)
                    return;

                if (data != null)
                    listener.onSuccess(data);
                else
                    listener.onError(response);
            }

        };

        task.execute(params);
    }
}
