/*
 * STAND-IN for Google sign-in (play-services-auth), which is a sign-in service and not rebuilt
 * here. It holds just the members the app calls. The sign-in screen is not part of it: whoever
 * plays that screen answers the sign-in intent with a result intent carrying EXTRA_ID_TOKEN and
 * EXTRA_SERVER_AUTH_CODE, or without them for a failed sign-in.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static final String EXTRA_ID_TOKEN = "id_token";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";

    /** The account of the last sign-in that succeeded, until a sign-out. */
    static GoogleSignInAccount lastAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Kept in memory here, so it is lost with the process; Google sign-in keeps it across
        // restarts.
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(EXTRA_ID_TOKEN) == null) {
            // All failures give CANCELED here; Google sign-in gives the result's status, such as
            // SIGN_IN_CANCELLED.
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        lastAccount = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID_TOKEN),
                data.getStringExtra(EXTRA_SERVER_AUTH_CODE));
        return Tasks.forResult(lastAccount);
    }
}
