/*
 * STAND-IN for Google sign-in's options (see GoogleSignIn): what the sign-in intent asks for.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions();

    String serverClientId;
    boolean requestEmail;
    boolean requestServerAuthCode;

    public static final class Builder {

        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions base) {
            options.serverClientId = base.serverClientId;
            options.requestEmail = base.requestEmail;
            options.requestServerAuthCode = base.requestServerAuthCode;
        }

        public Builder requestEmail() {
            options.requestEmail = true;
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            options.serverClientId = serverClientId;
            return this;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            // A second, different server client id just replaces the first here; Google sign-in's
            // builder throws IllegalArgumentException.
            options.serverClientId = serverClientId;
            options.requestServerAuthCode = true;
            return this;
        }

        public GoogleSignInOptions build() {
            return options;
        }
    }
}
