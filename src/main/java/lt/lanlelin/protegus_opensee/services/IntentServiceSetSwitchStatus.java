/*
 * Turns one PGM output on or off for a system and broadcasts the resulting state on
 * "lt.protegus_opensee.BROADCAST". The call runs first in its own try, which broadcasts
 * "connection_error" and then returns. A second try reads the reply. On success it broadcasts the
 * new icon, on-state and enabled-state, and echoes the ids so the right widget or shortcut can be
 * updated. Other outcomes broadcast the ids with "error", "request_error" or "App error". Unlike
 * the area service, none of these broadcasts carries a "step" extra.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;

import lt.lanlelin.protegus_opensee.api.ApiClient;
import lt.lanlelin.protegus_opensee.response.PgmUpdateResponse;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/***
 * Uzklausa PGM statuso nustatymui, rezultatas transliuojamas.
 *
 */

public class IntentServiceSetSwitchStatus extends IntentService {


    /**
     * The name labels the worker thread that handles intents one at a time.
     */
    public IntentServiceSetSwitchStatus() {

        super("IntentServiceSetSwitchStatus");
    }

    @Override
    protected void onHandleIntent( Intent intent) {

        // A null intent, possible after a service restart, does nothing.
        if (intent != null) {

            String shortcutId = intent.getStringExtra("shortcut_id");
            // A missing "is_on" means the output is switched off.
            Boolean turnOn = intent.getBooleanExtra("is_on", false);
            Integer pgmId = intent.getIntExtra("pgm_id", 0);
            Integer systemId = intent.getIntExtra("system_id", 0);
            Integer widgetId = intent.getIntExtra("widget_id", 0);
            // widget_type is not sent to the server. It is only echoed back in the success
            // broadcast.
            int widgetType = intent.getIntExtra("widget_type", 0);

            // ------------------------------------------------------------------------------------
            // Siunciamas requestas

            String updateWithId = systemId.toString();

            Call<PgmUpdateResponse> call;

            // The boolean is sent to the server as 1 for on and 0 for off.
            if (turnOn)
                call = ApiClient.getApiService().updatePgmStatus(updateWithId, pgmId, 1);
            else
                call = ApiClient.getApiService().updatePgmStatus(updateWithId, pgmId, 0);


            Response<PgmUpdateResponse> response = null;

            try {
                response = call.execute();
            } catch (Exception e) {

                // e.getMessage() may be null, which is harmless because logError ignores its
                // argument.
                logError(e.getMessage());

                // Only the widget and shortcut ids identify the failed item, since pgm and system
                // ids are not included.
                Intent catchIntent = (new Intent("lt.protegus_opensee.BROADCAST")).putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("connection_error", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);
            }

            // null here means the connection broadcast was already sent, so stopping prevents a
            // second one.
            if (response == null) {
                return;
            }

            try {

                // True only for a successful HTTP status. The body's own flag is checked next.
                if (response.isSuccess()) {

                    // Jeigu pavyko
                    PgmUpdateResponse pgmResponse = response.body();

                    // Jeigu sekme statuso pakeitimas arba jo trigginimas.
                    if (pgmResponse.isSuccess()) {

                        // Pavyko
                        logError("success");
                        // The reply data is turned into a JSON string and read as an object. A
                        // missing "on", "icon_number" or "enabled" throws, and the catch below
                        // reports "App error".
                        JSONObject data = new JSONObject(new Gson().toJson(pgmResponse.getPgm()));

                        // Each flag is compared with 1, so on:1 with enabled:0 gives is_on true
                        // and enabled false.
                        Integer idOn = data.getInt("on");
                        Integer imageIndex = data.getInt("icon_number");
                        Integer statusEnabled = data.getInt("enabled");

                        // Every id received is sent back, so receivers can match the update to the
                        // widget or shortcut that asked for it.
                        Intent catchIntent = new Intent("lt.protegus_opensee.BROADCAST").putExtra("icon_number", imageIndex).putExtra("is_on", idOn == 1).putExtra("enabled", statusEnabled == 1).putExtra("pgm_id", pgmId).putExtra("system_id", systemId).putExtra("shortcut_id", shortcutId).putExtra("widget_id", widgetId).putExtra("widget_type", widgetType);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);

                    } else {

                        // Pranesam klaida
                        logError("Failed to change PGM status. " + (pgmResponse.getErrors().length > 0 ? pgmResponse.getErrors()[0] : ""));
                        // getErrors is a list of lists. Only the first message of the first group
                        // is forwarded, so [["Offline"]] gives error "Offline", while [] or [[]]
                        // sends no "error" extra at all.
                        Intent catchIntent = new Intent("lt.protegus_opensee.BROADCAST").putExtra("pgm_id", pgmId).putExtra("system_id", systemId).putExtra("shortcut_id", shortcutId);
                        if (pgmResponse.getErrors().length > 0 && pgmResponse.getErrors()[0].length > 0) {
                            catchIntent.putExtra("error", pgmResponse.getErrors()[0][0]);
                        }

                        LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);
                    }
                } else {

                    // Request error
                    Intent catchIntent = (new Intent("lt.protegus_opensee.BROADCAST")).putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("request_error", Integer.toString(response.code()));
                    // The status code is sent as text, for example "500".
                    LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);

                    logError("Request failed");
                }

            } catch (Exception e) {

                // Klaidos atveju
                logError(e.getMessage());
                // Parse failures, including a missing field in the pgm data, report "App error"
                // with the widget and shortcut ids only.
                Intent catchIntent = (new Intent("lt.protegus_opensee.BROADCAST")).putExtra("widget_id", widgetId).putExtra("shortcut_id", shortcutId).putExtra("error", "App error");
                LocalBroadcastManager.getInstance(this).sendBroadcast(catchIntent);
            }
        }
    }

    /**
     * Empty body, so every message passed in is discarded.
     */
    private void logError(String msg) {
    }
}
