/*
 * Looks up the live status of one area named by a shortcut id and answers on the shared BROADCAST
 * action, echoing the caller's "step" extra. The id is split on "|", and when it has three parts
 * its first part is the area id sent to the API. A full success broadcast carries the area's
 * state, permissions and PGM binding. When no widget id was given, the returned name and status
 * are also saved through DeviceSetup before broadcasting.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_opensee.DeviceSetup;
import lt.lanlelin.protegus_opensee.response.AreaStatusResponse;
import lt.lanlelin.protegus_opensee.api.ApiClient;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetAreaStatus extends IntentService {

    public IntentServiceGetAreaStatus() {
        super("IntentServiceGetAreaStatus");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // shortcut_id is required, because split below needs a non-null value.
        String shortcut_id = intent.getStringExtra("shortcut_id");
        int widget_id = intent.getIntExtra("widget_id", 0);
        String step = intent.getStringExtra("step");
        String[] shortcut_id_parts = shortcut_id.split("\\|");
        String area_id = "0";
        // For example, "12|area|x" gives area id "12". An id of another type such as "12|pgm|x"
        // returns without any broadcast. Ids that do not have exactly three parts use area id "0"
        // with no type check.
        if(shortcut_id_parts.length == 3) {
            area_id = shortcut_id_parts[0];
            if(!shortcut_id_parts[1].contentEquals("area")) return;
        }
        logMessage("Getting current status of area " + shortcut_id);
        Call<AreaStatusResponse> area_status_call = ApiClient.getApiService().getAreaStatus(area_id);
        Response<AreaStatusResponse> status_response = null;
        try {
            status_response = area_status_call.execute();
        }
        catch (Exception e) {
            Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                .putExtra("widget_id", widget_id)
                .putExtra("shortcut_id", shortcut_id)
                .putExtra("step", step)
                .putExtra("connection_error", true)
            ;
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
        }
        // Null means execute threw and the connection error was already broadcast.
        if(status_response == null) return;
        try {
            if (status_response.isSuccess()) {
                logMessage("Area status received, updating icon.");
                AreaStatusResponse area_status_response = status_response.body();
                if (area_status_response.isSuccess()) {
                    String area_name = area_status_response.getName();
                    Integer system_id = area_status_response.getSystemId(), area_id_int = area_status_response.getAreaId();
                    String status = area_status_response.getStatus();
                    // 0 is also the default when the extra is missing, so only requests without a
                    // widget id update the saved shortcut.
                    if(widget_id == 0) {
                        // We should update saved status and full area name.
                        DeviceSetup mDeviceSetup = new DeviceSetup(getApplicationContext());
                        mDeviceSetup.updateShortcut(shortcut_id, area_status_response.isAlarmed(), false, area_name, status, "area", area_id_int);
                    }
                    // widget_type 2 marks an area reply, while the PGM and switch services send 1
                    // and 0. Bound and enabled arrive as integers, and only the value 1 becomes
                    // true.
                    Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                            .putExtra("area_id", area_id_int)
                            .putExtra("system_id", system_id)
                            .putExtra("widget_id", widget_id)
                            .putExtra("shortcut_id", shortcut_id)
                            .putExtra("icon_number", status)
                            .putExtra("widget_type", 2)
                            .putExtra("ask_for_pin", area_status_response.isAskForPin())
                            .putExtra("no_stay_sleep_buttons", area_status_response.isNoStaySleepButtons())
                            .putExtra("step", step)
                            .putExtra("area_alarmed", area_status_response.isAlarmed())
                            .putExtra("can_react", area_status_response.isCanReact())
                            .putExtra("app_password", area_status_response.isUsePassword())
                            .putExtra("area_bound_to_pgm", area_status_response.getBoundToPgm() == 1)
                            .putExtra("pgm_enabled", area_status_response.getPgmEnabled() == 1)
                    ;
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
                }
                else {
                    logMessage("Failed to get area status. " + area_status_response.getError());
                    // Unlike the connection and HTTP failure broadcasts, this one carries no
                    // widget_id or shortcut_id, only the error text and step.
                    Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST");
                    intent_broadcast.putExtra("error", area_status_response.getError());
                    intent_broadcast.putExtra("step", step);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
                }
            }
            else {
                // HTTP failures report the status code as text, e.g. 404 becomes "404".
                Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST")
                        .putExtra("widget_id", widget_id)
                        .putExtra("shortcut_id", shortcut_id)
                        .putExtra("step", step)
                        .putExtra("request_error", Integer.toString(status_response.code()));
                ;
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
            }
        }
        catch (Exception e) {
            // Reached when handling the reply throws, e.g. on a null body or a failure in
            // DeviceSetup, and reported as "App error" with only step attached.
            logMessage(e.getMessage());
            Intent intent_broadcast = new Intent("lt.protegus_opensee.BROADCAST");
            intent_broadcast.putExtra("error", "App error");
            intent_broadcast.putExtra("step", step);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent_broadcast);
        }
    }
    private void logMessage(String msg) {
    }
}
