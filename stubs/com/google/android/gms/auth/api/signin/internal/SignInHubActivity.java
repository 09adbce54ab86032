// Stand-in for Google Play services' sign-in activity: there is no Google account here, so it answers
// RESULT_CANCELED and closes. Needs an <activity> entry in the app's manifest.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
