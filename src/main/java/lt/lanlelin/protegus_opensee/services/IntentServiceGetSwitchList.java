/*
 * Each handled intent triggers one synchronous switch-list call and answers on the SWITCH_LIST
 * action. Receivers tell the outcomes apart by extras: "list" holds the switches on success,
 * "error_not_logged_in" appears on an API-level failure, and a bare intent covers the remaining
 * cases.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_opensee.response.SwitchListResponse;
import lt.lanlelin.protegus_opensee.api.ApiClient;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fetches the switch list and broadcasts it on SWITCH_LIST. On a server-side failure it broadcasts
 * whether the user is logged out instead.
 */
public class IntentServiceGetSwitchList extends IntentService {

    public IntentServiceGetSwitchList() {
        super("IntentServiceGetSwitchList");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            logMessage("Begin");
            Call<SwitchListResponse> switch_list_call = ApiClient.getApiService().getSwitchPgmList();
            try {
                Response<SwitchListResponse> response = switch_list_call.execute();
                // Non-2xx replies, exceptions and unreadable answers broadcast no list, which
                // receivers take as a failed request.
                if (response.isSuccess()) {
                    logMessage("Switches received.");
                    SwitchListResponse switch_list_response = response.body();
                    // A 2xx reply can still report failure in its body, so that flag is checked
                    // before any list is sent.
                    if(switch_list_response.isSuccess()) {
                        logMessage("Is a success");
                        Intent intentBroadcast = new Intent("lt.protegus_opensee.SWITCH_LIST");
                        intentBroadcast.putExtra("list", switch_list_response.getSwitches());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
                    }
                    else {
                        logMessage("Is a failure");
                        Intent intentBroadcast = new Intent("lt.protegus_opensee.SWITCH_LIST");
                        // Inverse of isLoggedIn: a failure while logged in sends false, and one
                        // after the session ended sends true.
                        intentBroadcast.putExtra("error_not_logged_in", !switch_list_response.isLoggedIn());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
                    }
                }
                else {
                    // Matches the bare intent sent from the exception path below.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("lt.protegus_opensee.SWITCH_LIST"));
                }
            }
            catch (Exception e) {
                // Also covers a null body, whose isSuccess call throws.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("lt.protegus_opensee.SWITCH_LIST"));
            }
        }
    }
    private void logMessage(String msg) {
    }
}
