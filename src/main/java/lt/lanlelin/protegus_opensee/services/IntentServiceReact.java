/*
 * Sends a react request for one system and area, then reports the outcome by a local broadcast on
 * action "lt.protegus_opensee.BROADCAST". Each broadcast carries the caller's "step" so receivers
 * can match it to their request. A server rejection adds "error". An HTTP failure adds
 * "request_error" with the status code. An exception adds the fixed text "App error". A plain
 * success carries only "step". logError has an empty body, so its messages go nowhere.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_opensee.api.ApiClient;
import lt.lanlelin.protegus_opensee.response.ReactResponse;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Siuncia reakcijos uzklausa pasirinktai sistemai ir sriciai, rezultata transliuoja.
 */

public class IntentServiceReact extends IntentService {

    public IntentServiceReact() {
        // The name labels the IntentService worker thread that runs onHandleIntent.
        super("IntentServiceReact");
    }

    @Override
    protected void onHandleIntent( Intent intent) {

        // IntentService may deliver a null intent when the service is restarted, and in that case
        // nothing is sent or broadcast.
        if (intent != null) {

            // Missing ids default to 0 and are sent to the server unchanged.
            int systemId = intent.getIntExtra("system_id", 0);
            int areaId = intent.getIntExtra("area_id", 0);
            // step is null when the extra is absent, and it is echoed back as is.
            String step = intent.getStringExtra("step");

            // ------------------------------------------------------------------------------------
            // Siunciam requesta

            Call<ReactResponse> call = ApiClient.getApiService().reactToArea(systemId, areaId);

            //veiksmas su response

            try {
                // Blocks on the worker thread until the server answers or the call throws.
                Response<ReactResponse> response = call.execute();

                if (response.isSuccess()) {

                    ReactResponse reactResponse = response.body();

                    if (reactResponse.isSuccess()) {

                        Intent catchIntent = new Intent("lt.protegus_opensee.BROADCAST");
                        catchIntent.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);

                    } else {

                        // The server's error text is both logged and forwarded to receivers.
                        logError("Failed react. " + reactResponse.getError());
                        Intent catchIntent = new Intent("lt.protegus_opensee.BROADCAST");
                        catchIntent.putExtra("error", reactResponse.getError());
                        catchIntent.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);
                    }
                } else {

                    //request error
                    Intent catchIntent = new Intent("lt.protegus_opensee.BROADCAST").putExtra("step", step).putExtra("request_error", Integer.toString(response.code()));
                    // The status code travels as a string, for example 500 becomes "500".
                    LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);
                }
            } catch (Exception e) {

                // Jeigu klaidos metu yra message
                if (e.getMessage() != null) {

                    logError("Failed to react. " + e.getMessage());
                }

                // The exception text is not forwarded, so receivers only ever see "App error"
                // here.
                Intent catchIntent = new Intent("lt.protegus_opensee.BROADCAST");
                catchIntent.putExtra("error", "App error");
                catchIntent.putExtra("step", step);
                LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);
            }
        }
    }

    /**
     * Empty body, so every message passed in is dropped.
     */
    private void logError(String msg) {
    }
}
