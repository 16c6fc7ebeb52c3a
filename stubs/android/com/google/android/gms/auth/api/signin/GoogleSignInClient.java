/*
 * STAND-IN for Google sign-in's client (see GoogleSignIn): makes the sign-in intent and signs out.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("server_client_id", options.serverClientId)
                .putExtra("request_email", options.requestEmail)
                .putExtra("request_server_auth_code", options.requestServerAuthCode);
    }

    public Task<Void> signOut() {
        // Only the in-memory account is forgotten here; Google sign-in also clears the sign-in it
        // stored.
        GoogleSignIn.lastAccount = null;
        return Tasks.forResult(null);
    }
}
