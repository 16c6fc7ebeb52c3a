/*
 * Sends one bypass-zones request for an area of a system and reports the outcome as a local
 * broadcast on the shared BROADCAST action. Each broadcast here carries the caller's "step" extra
 * so the receiver can match the reply to the stage that asked. The zone names from the intent
 * become a map with every zone set to "on". That map is passed with the system id, area id and PIN
 * to the API call, which runs synchronously on the service's worker thread.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lt.lanlelin.protegus_opensee.response.BypassZonesResponse;
import lt.lanlelin.protegus_opensee.api.ApiClient;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceBypassZones extends IntentService {

    public IntentServiceBypassZones() {
        super("IntentServiceBypassZones");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Missing ids fall back to 0 and are sent to the API unchanged.
            int system_id = intent.getIntExtra("system_id", 0),
                    area_id = intent.getIntExtra("area_id", 0);
            String pin = intent.getStringExtra("area_pin");
            String step = intent.getStringExtra("step");
            ArrayList<String> zones_to_bypass_array = intent.getStringArrayListExtra("zones_to_bypass");
            Map<String, String> zones_to_bypass = new HashMap<String, String>();
            // Duplicate names collapse into one key, so ["3", "5", "3"] becomes {3=on, 5=on}.
            for(String zone_to_bypass : zones_to_bypass_array) {
                zones_to_bypass.put(zone_to_bypass, "on");
            }
            Call<BypassZonesResponse> status_call = ApiClient.getApiService().bypassZones(system_id, area_id, pin, zones_to_bypass);
            Response<BypassZonesResponse> response = null;
            try {
                response = status_call.execute();
            }
            catch (Exception e) {
                logError(e.getMessage());
                Intent broadcastIntent = new Intent("lt.protegus_opensee.BROADCAST")
                        .putExtra("step", step)
                        .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
            }
            // A null response means execute threw and the connection error was already broadcast,
            // so nothing more is sent.
            if(response == null) return;
            try {
                if (response.isSuccess()) {
                    BypassZonesResponse bypass_zones_response = response.body();
                    Intent broadcastIntent = new Intent("lt.protegus_opensee.BROADCAST")
                            .putExtra("step", step);
                    // A 2xx reply can still report an API failure, and only then is the server's
                    // error text attached. A broadcast with just "step" therefore means the bypass
                    // succeeded.
                    if(!bypass_zones_response.isSuccess()) {
                        broadcastIntent.putExtra("error", bypass_zones_response.getError());
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent("lt.protegus_opensee.BROADCAST")
                            .putExtra("step", step)
                            .putExtra("request_error", Integer.toString(response.code()));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                    logError("Request failed");
                }
            }
            catch (Exception e) {
                logError(e.getMessage());
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("lt.protegus_opensee.BROADCAST")
                        .putExtra("step", step)
                        .putExtra("error", "App error"));
            }
        }
    }
    private void logError(String msg) {
    }
}
