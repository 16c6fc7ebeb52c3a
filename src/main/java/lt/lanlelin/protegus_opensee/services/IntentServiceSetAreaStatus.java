/*
 * Sends a request that changes an area's status, using the item id, the area PIN and an icon
 * number. It then broadcasts one result on "lt.protegus_opensee.BROADCAST". The call runs in two
 * separate try blocks. The first catches connection failures and broadcasts "connection_error"
 * with the widget and shortcut ids. The second interprets the reply. In the second, success
 * carries only "step". Failed zones carry "area_failed_zones". A server rejection carries "error".
 * An HTTP failure carries "request_error" with the ids. A parse problem carries "App error". Each
 * path sends exactly one broadcast, always including "step".
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_opensee.api.ApiClient;
import lt.lanlelin.protegus_opensee.response.SetAreaStatusResponse;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Uzklausa srities statuso nustatymui, rezultatas transliuojamas.
 *
 */

public class IntentServiceSetAreaStatus extends IntentService {


    /**
     * The name labels the worker thread that handles queued intents one at a time.
     */
    public IntentServiceSetAreaStatus() {

        super("IntentServiceSetAreaStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent, possible after a service restart, produces no request and no broadcast.
        if (intent != null) {

            String iconNumber = intent.getStringExtra("icon_number");
            String shortcutId = intent.getStringExtra("shortcut_id");
            Integer widgetId = intent.getIntExtra("widget_id", 0);
            // item_id defaults to 0 and is sent as text, for example 7 becomes "7".
            Integer itemId = intent.getIntExtra("item_id", 0);
            String areaPin = intent.getStringExtra("area_pin");
            String step = intent.getStringExtra("step");

            // ------------------------------------------------------------------------------------
            // Request handlinimas

            // Siunciam requesta
            Call<SetAreaStatusResponse> call = ApiClient.getApiService().setAreaStatus(itemId.toString(), areaPin, iconNumber);

            //Response rezultatas
            Response<SetAreaStatusResponse> response = null;

            // Keeping execute() in its own try means a failure to reach the server is reported as
            // "connection_error" rather than "App error".
            try {
                //response
                response = call.execute();
            } catch (Exception e) {
                //Jeigu nepavyksta ivykdyti uzklausos

                // Jeigu klaidos metu yra message
                if (e.getMessage() != null) {
                    logError(e.getMessage());
                }

                // The widget and shortcut ids let the receiver find which on-screen item the
                // failure belongs to.
                Intent catchIntent = new Intent("lt.protegus_opensee.BROADCAST")
                        .putExtra("widget_id", widgetId)
                        .putExtra("shortcut_id", shortcutId)
                        .putExtra("step", step)
                        .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);
            }

            // response is null only when execute() threw. That case has already been broadcast
            // above, so the method stops here to avoid a second broadcast.
            if (response == null) {
                return;
            }

            // Jeigu gautas atsakymas
            try {

                if (response.isSuccess()) {

                    // Jeigu gaunamas response body
                    SetAreaStatusResponse areaResponse = response.body();

                    // Jeigu sekme statuso pakeitimas arba jo trigginimas
                    if (areaResponse.isSuccess()) {

                        // Pavyko
                        logError("success");

                        // On success only "step" is sent, and receivers decide what to refresh
                        // from it.
                        Intent catchIntent = new Intent("lt.protegus_opensee.BROADCAST");
                        catchIntent.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);

                    } else if (!areaResponse.getFailedZones().contentEquals("[]")) {

                        // Jeigu grazinamos nepavykusios zonos
                        Intent catchIntent = new Intent("lt.protegus_opensee.BROADCAST")
                                .putExtra("step", step)
                                .putExtra("area_failed_zones", areaResponse.getFailedZones());
                        // Used when the server reports no success but the failed-zones text is
                        // anything other than exactly "[]", for example "[3,5]". That text is
                        // forwarded unparsed. If getFailedZones returns null, contentEquals throws
                        // and the catch below sends "App error".
                        LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);
                    } else {

                        // Pranesam klaida
                        logError("Failed to change Area status. " + areaResponse.getError());
                        // Reached when success is false and the failed-zones list is exactly "[]".
                        Intent catchIntent = new Intent("lt.protegus_opensee.BROADCAST");
                        catchIntent.putExtra("error", areaResponse.getError());
                        catchIntent.putExtra("step", step);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);
                    }
                } else {

                    // Request error
                    Intent catchIntent = new Intent("lt.protegus_opensee.BROADCAST")
                            .putExtra("widget_id", widgetId)
                            .putExtra("shortcut_id", shortcutId)
                            .putExtra("step", step)
                            .putExtra("request_error", Integer.toString(response.code()));
                    // The status code is sent as text, for example "403", together with the ids
                    // and step.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);
                    logError("Request failed");
                }
            } catch (Exception e) {

                // Klaidos atveju
                // Jeigu klaidos metu yra message
                if (e.getMessage() != null) {
                    // A null message is skipped, but the broadcast below is still sent.
                    logError(e.getMessage());
                }

                // An answer that can't be read is reported as "App error" for this step.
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
