/*
 * Handles three registration actions by dispatching in handleAction. Two of them run
 * registerForGcm, with or without reporting to the server, and one calls sendTokenToServer
 * directly. All state lives in AppPreferences as the current registration id, the old id and a
 * sent flag. Registration clears the flag, moves the current id into the old slot, fetches a fresh
 * token and finally stores it as current. A successful report sets the flag and records the
 * reported token as the old id.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import lt.lanlelin.protegus_opensee.AppContext;
import lt.lanlelin.protegus_opensee.AppPreferences;
import lt.lanlelin.protegus_opensee.R;
import lt.lanlelin.protegus_opensee.api.TokenClient;
import lt.lanlelin.protegus_opensee.response.TokenUpdateResponse;
import lt.lanlelin.protegus_opensee.util.NetworkUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Queued job that obtains the FCM token, stores it in AppPreferences and optionally reports it to
 * the token server. Work arrives through onHandleWork.
 */
public class IntentServiceGCMRegistration extends JobIntentService {

    /**
     * Each JobIntentService class needs its own stable job id; the switch-icon job uses 4.
     */
    private static final int JOB_ID = 1;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueRegistration(Intent intent, Context context) {
        JobIntentService.enqueueWork(context, IntentServiceGCMRegistration.class, JOB_ID, intent);
    }

    private void registerForGcm(boolean sendToServer) {
        // Cleared first so the flag stays false whenever the fetch or the report below fails.
        AppPreferences.getInstance().setGcmTokenSent(false);

        // Must precede the fetch: the id saved here becomes the old id that a later
        // action_send_token sends.
        storeCurrentToken();

        String token = "";

        try {
            token = FirebaseInstanceId.getInstance().getToken(getString(R.string.gcm_sender_id), "FCM");
            logMessage("GCM Registration Token: " + token);

            // No need to submit token to server if not logged in
            if(sendToServer && AppContext.getInstance().isLoggedIn()) {
                sendTokenToServer(token);
            }
        }
        catch (Exception e) {
            logMessage("Failed to complete token refresh " + e.getCause());
            // On failure the stored id is overwritten with an empty string. storeCurrentToken then
            // skips it next time, so the last nonempty old id survives.
            token = "";
        }

        // Stored only after sendTokenToServer returns, so the report made during registration
        // still reads the previous id as its first argument.
        AppPreferences.getInstance().setDeviceRegistrationId(token);
    }

    private void sendTokenToServer(String token) {
        try
        {
            logMessage("Send FCM token [Param1:" + AppPreferences.getInstance().getDeviceRegistrationId() + "]" + " [Param2:" + token + "]");
            Call<TokenUpdateResponse> status_call = TokenClient.getTokenService().updateToken(AppPreferences.getInstance().getDeviceRegistrationId(), token);
            Response<TokenUpdateResponse> response = status_call.execute();
            if (response.isSuccess()) {
                // Check response for success
                TokenUpdateResponse tokenResponse = response.body();
                // A 2xx reply may have a null body, and then nothing is marked as sent.
                if(tokenResponse != null) {
                    logMessage("status " + tokenResponse.isSuccess());
                    if (tokenResponse.isSuccess()) {
                        AppPreferences.getInstance().setGcmTokenSent(true);
                        // The reported token becomes the old id, so a later action_send_token
                        // resends this exact value.
                        AppPreferences.getInstance().setOldDeviceRegistrationId(token);
                    }
                }
            }
            else
                NetworkUtils.debugLog(false, "GCMRegistration", response.errorBody().toString());
        }
        catch (Exception e) {
            logMessage(e.toString());
        }
    }

    private void storeCurrentToken() {
        // Do not store the old token if it is empty
        String token = AppPreferences.getInstance().getDeviceRegistrationId();

        if (!token.isEmpty())
            AppPreferences.getInstance().setOldDeviceRegistrationId(token);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        handleAction(intent);
    }

    /**
     * Null intents, null actions and unknown action strings do nothing, and any exception is
     * logged instead of failing the job.
     */
    protected void handleAction(Intent intent) {
        if (intent != null) {
            logMessage("Service GCM register started...");
            try {
                final String action = intent.getAction();
                if (action == null) {
                    logMessage("Action is null");
                    return;
                }
                switch (action) {
                    case "action_register_to_gcm":
                        registerForGcm(false);
                        break;
                    case "action_register_to_gcm_and_send_token":
                        registerForGcm(true);
                        break;
                    case "action_send_token":
                        // Send the old token if one is stored, otherwise the current one
                        if (AppPreferences.getInstance().getOldDeviceRegistrationId().contentEquals(""))
                            sendTokenToServer(AppPreferences.getInstance().getDeviceRegistrationId());
                        else
                            sendTokenToServer(AppPreferences.getInstance().getOldDeviceRegistrationId());
                        break;
                }
            }
            catch (Exception e) {
                // Falls back to a fixed message when the exception carries no text.
                if (e.getMessage() != null)
                    logMessage(e.getMessage());
                else
                    logMessage("Nepavyko atlikti veiksmo su GCM tokenu ir nebuvo klaidos teksto.");
            }
        }
    }

    private void logMessage(String msg) {
    }

}
