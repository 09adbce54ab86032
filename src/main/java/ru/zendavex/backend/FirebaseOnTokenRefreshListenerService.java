package ru.zendavex.backend;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Service for Firebase token refresh
 */
public class FirebaseOnTokenRefreshListenerService extends FirebaseInstanceIdService {

    // Called when the InstanceID token is updated.
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("TEST", "Refreshed token: " + refreshedToken);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mPrefs.edit().putString(refreshedToken, null).apply();

        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        registrationComplete.putExtra("firebase_token", refreshedToken);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);

    }

}
