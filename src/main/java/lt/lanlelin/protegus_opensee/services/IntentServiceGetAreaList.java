/*
 * Each handled intent triggers one synchronous area-list call and answers on the AREA_LIST action.
 * Receivers tell the outcomes apart by extras: "list" holds the areas on success,
 * "error_not_logged_in" appears on an API-level failure, and a bare intent covers the remaining
 * cases.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_opensee.response.AreaListResponse;
import lt.lanlelin.protegus_opensee.api.ApiClient;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Fetches the area list and broadcasts it on AREA_LIST. On a server-side failure it broadcasts
 * whether the user is logged out instead.
 */
public class IntentServiceGetAreaList extends IntentService {

    public IntentServiceGetAreaList() {
        super("IntentServiceGetAreaList");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Call<AreaListResponse> area_list_call = ApiClient.getApiService().getAreaList();
            try {
                Response<AreaListResponse> response = area_list_call.execute();
                // Non-2xx replies, exceptions and unreadable answers broadcast no list, which
                // receivers take as a failed request.
                if (response.isSuccess()) {
                    AreaListResponse area_list_response = response.body();
                    // A 2xx reply can still carry an API failure flag, so the body's own success
                    // is checked before any list is sent.
                    if(area_list_response.isSuccess()) {
                        Intent intentBroadcast = new Intent("lt.protegus_opensee.AREA_LIST");
                        intentBroadcast.putExtra("list", area_list_response.getAreas());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
                    }
                    else {
                        Intent intentBroadcast = new Intent("lt.protegus_opensee.AREA_LIST");
                        // The flag is the inverse of isLoggedIn: a failure while logged in sends
                        // false, and one after the session has ended sends true.
                        intentBroadcast.putExtra("error_not_logged_in", !area_list_response.isLoggedIn());
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intentBroadcast);
                    }
                }
                else {
                    // Same bare intent as the exception path below.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("lt.protegus_opensee.AREA_LIST"));
                }
            }
            catch (Exception e) {
                e.getMessage();
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("lt.protegus_opensee.AREA_LIST"));
            }
        }
    }
}
