// Stand-in for Google Play services' GoogleSignInOptions: records what the app asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * Asks only for the id, while the real DEFAULT_SIGN_IN also asks for the basic profile.
     */
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(true, false, false, null);

    private final boolean id, email, profile;
    private final String serverClientId;

    private GoogleSignInOptions(boolean id, boolean email, boolean profile, String serverClientId) {
        this.id = id;
        this.email = email;
        this.profile = profile;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean id, email, profile;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            id = options.id;
            email = options.email;
            profile = options.profile;
            serverClientId = options.serverClientId;
        }

        public Builder requestId() {
            id = true;
            return this;
        }

        public Builder requestEmail() {
            email = true;
            return this;
        }

        public Builder requestProfile() {
            profile = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(id, email, profile, serverClientId);
        }
    }
}
