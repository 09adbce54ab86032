// Stand-in for Google Play services' GoogleSignInApi: the sign-in intent opens SignInHubActivity, which
// answers RESULT_CANCELED at once; every result reads as cancelled (status 12501), with no account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    public GoogleSignInApi() {}

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        return new GoogleSignInResult(null, new Status(12501));
    }
}
