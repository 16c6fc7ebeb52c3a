/*
 * Looks up the live state of one PGM output named by a shortcut id and answers on the shared
 * BROADCAST action with widget_type 1. Each broadcast is tagged with widget_id and shortcut_id so
 * the receiver can find the view to refresh; unlike the area service, no "step" extra is sent. The
 * id is split on "|", and its first part becomes the PGM id when there are three parts. A
 * successful reply without a widget id is also saved through DeviceSetup.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_opensee.DeviceSetup;
import lt.lanlelin.protegus_opensee.response.PgmStatusResponse;
import lt.lanlelin.protegus_opensee.api.ApiClient;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetPgmStatus extends IntentService {

    public IntentServiceGetPgmStatus() {
        super("IntentServiceGetPgmStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String shortcut_id = intent.getStringExtra("shortcut_id");
            // Held as Integer, so the putExtra calls below pick the Serializable overload, while
            // the comparison with 0 unboxes it.
            Integer widget_id = intent.getIntExtra("widget_id", 0);
            // shortcut_id must be non-null for split; e.g. "7|pgm|x" gives PGM id "7".
            String[] shortcut_id_parts = shortcut_id.split("\\|");
            String pgm_id = "0";
            if(shortcut_id_parts.length == 3) {
                pgm_id = shortcut_id_parts[0];
                // A three-part id of another type returns silently, and ids without exactly three
                // parts use PGM id "0" unchecked.
                if(!shortcut_id_parts[1].contentEquals("pgm")) return;
            }
            logMessage("Getting current status of pgm " + shortcut_id);
            Call<PgmStatusResponse> pgm_status_call = ApiClient.getApiService().getPgmStatus(pgm_id);
            Response<PgmStatusResponse> status_response = null;
            try {
                status_response = pgm_status_call.execute();
            }
            catch (Exception e) {
                Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                    .putExtra("widget_id", widget_id)
                    .putExtra("shortcut_id", shortcut_id)
                    .putExtra("connection_error", true)
                ;
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
            }
            // Null means execute threw and the connection error was already broadcast.
            if(status_response == null) return;
            try {
                if (status_response.isSuccess()) {
                    logMessage("Pgm status received, updating icon.");
                    PgmStatusResponse response = status_response.body();
                    if(response.isSuccess()) {
                        boolean is_on = response.isOn();
                        boolean enabled = response.isEnabled();
                        String pgm_full_name = response.getName();
                        String status = response.getIcon();
                        Integer pgm_id_int = response.getPgmId(), system_id = response.getSystemId();
                        // Only requests without a widget id, where the extra defaulted to 0,
                        // refresh the saved shortcut.
                        if(widget_id == 0) {
                            // Update saved PGM full name and status
                            DeviceSetup mDeviceSetup = new DeviceSetup(getApplicationContext());
                            mDeviceSetup.updateShortcut(shortcut_id, is_on, enabled, pgm_full_name, status, "pgm", pgm_id_int);
                        }
                        // The same icon string saved above is sent as icon_number, so a saved
                        // shortcut and the live view show the same state.
                        Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                            .putExtra("icon_number", status)
                            .putExtra("is_on", is_on)
                            .putExtra("enabled", enabled)
                            .putExtra("pgm_id", pgm_id_int)
                            .putExtra("system_id", system_id)
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("widget_type", 1)
                        ;
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
                    }
                    else {
                        // A 2xx reply whose body reports failure forwards the server's error text.
                        Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                                .putExtra("widget_id", widget_id)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("error", response.getError())
                        ;
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
                    }
                }
                else {
                    // The status code is sent as text, e.g. 500 becomes "500".
                    Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("request_error", Integer.toString(status_response.code()))
                        ;
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
                }
            }
            catch (Exception e) {
                // Failures while reading the body are reported as "App error".
                Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                    .putExtra("widget_id", widget_id)
                    .putExtra("shortcut_id", shortcut_id)
                    .putExtra("error", "App error")
                ;
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
            }
        }
    }
    private void logMessage(String msg) {
    }
}
