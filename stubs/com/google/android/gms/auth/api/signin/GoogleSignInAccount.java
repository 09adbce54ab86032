// Stand-in for Google Play services' GoogleSignInAccount (the stand-in sign-in never makes one).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id, idToken, email;

    public GoogleSignInAccount(String id, String idToken, String email) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }
}
