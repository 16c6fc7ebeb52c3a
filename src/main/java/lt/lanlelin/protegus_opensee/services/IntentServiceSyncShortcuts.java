/*
 * Sends the app's shortcut list with this device's ANDROID_ID to the server. Each shortcut the
 * server returns as deletable is then marked as synced through DeviceSetup. The start method
 * queues the work with job id 5, and onHandleWork passes it to handleIntent. An HTTP failure has
 * no branch and is not logged. Exceptions reach only the empty log method.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import lt.lanlelin.protegus_opensee.DeviceSetup;
import lt.lanlelin.protegus_opensee.api.ApiClient;
import lt.lanlelin.protegus_opensee.response.SyncShortcutsResponse;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSyncShortcuts extends JobIntentService {

    public static void start(Intent intent, Context context) {
        // Job id 5 must be the same for every enqueueWork call on this class.
        JobIntentService.enqueueWork(context, IntentServiceSyncShortcuts.class, 5, intent);
    }

    // Vykdomas eileje laukiantis darbas
    @Override
    protected void onHandleWork(Intent intent) {

        handleIntent(intent);
    }

    /**
     * Sinchronizuoja shortcutus su serveriu.
     *
     * @param intent intent
     */
    protected void handleIntent(Intent intent) {

        if (intent != null) {

            // This is null when the extra is missing, and it is passed to the server unchanged.
            String[] shortcuts = intent.getStringArrayExtra("shortcuts");
            String device_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

            Call<SyncShortcutsResponse> call = ApiClient.getApiService().syncShortcuts(shortcuts, device_id);

            try {

                // Runs synchronously on the job's worker thread.
                Response<SyncShortcutsResponse> response = call.execute();

                if (response.isSuccess()) {

                    log("Synchronization successful on the backend.");
                    SyncShortcutsResponse syncResponse = response.body();

                    if (syncResponse.isSuccess()) {

                        log("Is a success");
                        // Only the ids the server lists as deletable are marked, so an empty array
                        // changes nothing.
                        String[] successfullySyncedShortcuts = syncResponse.getDeletable();

                        for (String syncedShortcut : successfullySyncedShortcuts) {

                            // A new DeviceSetup is built for each id, all from the application
                            // context.
                            new DeviceSetup(this.getApplicationContext()).markShortcutSynced(syncedShortcut);
                        }

                    } else {

                        log("Is a failure");
                    }
                }
            } catch (Exception e) {
                // Jeigu klaidos metu yra message
                if (e.getMessage() != null) {
                    log(e.getMessage());
                } else {
                    log("Nepavyko sinchronizuoti shortcutu. Klaidos tekstas negautas.");
                }
            }
        }
    }

    /**
     * Empty body, so all messages are discarded.
     */
    private void log(String text) {
    }
}
