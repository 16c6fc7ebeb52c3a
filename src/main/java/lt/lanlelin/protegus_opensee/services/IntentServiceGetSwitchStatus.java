/*
 * Looks up the live state of one switch named by a shortcut id and answers on the shared BROADCAST
 * action with widget_type 0. Each broadcast is tagged with widget_id and shortcut_id. The id is
 * split on "|", and its first part becomes the PGM id sent to the status call when there are three
 * parts. A successful reply without a widget id is also saved through DeviceSetup under type
 * "switch", and no "step" extra is sent.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_opensee.DeviceSetup;
import lt.lanlelin.protegus_opensee.response.SwitchStatusResponse;
import lt.lanlelin.protegus_opensee.api.ApiClient;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetSwitchStatus extends IntentService {

    public IntentServiceGetSwitchStatus() {
        super("IntentServiceGetSwitchStatus");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String shortcut_id = intent.getStringExtra("shortcut_id");
            // Kept as Integer, so putExtra below stores it through the Serializable overload,
            // while the comparison with 0 unboxes it.
            Integer widget_id = intent.getIntExtra("widget_id", 0);
            // shortcut_id must be non-null for split; e.g. "9|switch|x" gives PGM id "9".
            String[] shortcut_id_parts = shortcut_id.split("\\|");
            String pgm_id = "0";
            if(shortcut_id_parts.length == 3) {
                pgm_id = shortcut_id_parts[0];
                // A three-part id of another type returns with no broadcast, and ids without
                // exactly three parts query PGM id "0" unchecked.
                if(!shortcut_id_parts[1].contentEquals("switch")) return;
            }
            logMessage("Getting current status of switch " + shortcut_id);
            Call<SwitchStatusResponse> switch_status_call = ApiClient.getApiService().getSwitchStatus(pgm_id);
            Response<SwitchStatusResponse> response = null;
            try {
                response = switch_status_call.execute();
            }
            catch (Exception e) {
                logMessage(e.getMessage());
                Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                        .putExtra("widget_id", widget_id)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
            }
            // Null means execute threw and the connection error was already broadcast.
            if(response == null) return;
            try {
                if (response.isSuccess()) {
                    logMessage("Status received, updating icon.");
                    SwitchStatusResponse switch_response = response.body();
                    if(switch_response.isSuccess()) {
                        // Read before the widget check because both the saved shortcut and the
                        // broadcast use them.
                        boolean is_on = switch_response.isOn();
                        boolean enabled = switch_response.isEnabled();
                        String pgm_full_name = switch_response.getName();
                        String status = switch_response.getIcon();
                        Integer pgm_id_int = switch_response.getPgmId(), system_id = switch_response.getSystemId();
                        // A missing widget_id extra defaults to 0, so only such requests refresh
                        // the saved shortcut.
                        if(widget_id == 0) {
                            // Update saved PGM full name and status
                            DeviceSetup mDeviceSetup = new DeviceSetup(getApplicationContext());
                            mDeviceSetup.updateShortcut(shortcut_id, is_on, enabled, pgm_full_name, status, "switch", pgm_id_int);
                        }
                        // The icon string saved above doubles as icon_number, so the saved
                        // shortcut and the live view agree.
                        Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                                .putExtra("icon_number", status)
                                .putExtra("is_on", is_on)
                                .putExtra("enabled", enabled)
                                .putExtra("pgm_id", pgm_id_int)
                                .putExtra("system_id", system_id)
                                .putExtra("widget_id", widget_id)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("widget_type", 0);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
                    }
                    else {
                        // A 2xx reply whose body reports failure forwards the server's error text.
                        Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                                .putExtra("widget_id", widget_id)
                                .putExtra("shortcut_id", shortcut_id)
                                .putExtra("error", switch_response.getError())
                                ;
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
                    }
                }
                else {
                    // HTTP failures send the status code as text, e.g. 401 becomes "401".
                    Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("request_error", Integer.toString(response.code()))
                            ;
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
                }
            }
            catch (Exception e) {
                // Failures while reading the body are reported as "App error".
                logMessage(e.getMessage());
                Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                        .putExtra("widget_id", widget_id)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("error", "App error");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
            }
        }
    }
    private void logMessage(String msg) {
    }
}
