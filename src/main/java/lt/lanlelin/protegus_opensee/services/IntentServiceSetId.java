/*
 * Reports this device's ANDROID_ID to the server, along with "key:value" traits for shortcut
 * support and device type. The start method queues the work with job id 3, and onHandleWork hands
 * it to handleIntent. Only when the server accepts the id is the deviceIdSent flag set on the
 * AppContext instance. On every other outcome the flag is left as it was. All logging goes through
 * an empty log method.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import lt.lanlelin.protegus_opensee.AppContext;
import lt.lanlelin.protegus_opensee.api.ApiClient;
import lt.lanlelin.protegus_opensee.response.SetIdResponse;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceSetId extends JobIntentService {

    public static void start(Context context, Intent intent) {

        // Job id 3 must stay the same for every enqueueWork call on this class.
        JobIntentService.enqueueWork(context, IntentServiceSetId.class, 3, intent);
    }

    // Vykdomas eileje laukiantis darbas
    @Override
    protected void onHandleWork(Intent intent) {

        handleIntent(intent);
    }

    /**
     * Issiuncia irenginio ID ir jo savybes serveriui.
     * @param intent intent
     */
    protected void handleIntent(Intent intent) {
        // Patikram ar buvo perduotas intentas
        if (intent != null) {
            log("Siunciamas irenginio ID...");
            // ANDROID_ID identifies the device to the server, and the same value is read again
            // when shortcuts are synced.
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            log("ID yra : " + deviceId);

            //------------------------------------------------------------------------------------
            //Siunciam requesta

             String allowScutsString = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) ? "shortcuts_supported:yes" : "shortcuts_supported:no";
             // Devices on API 25 (N_MR1) or newer report "shortcuts_supported:yes", which matches
             // when Android added app shortcuts. Older ones report "no".
             String[] params = new String[]{allowScutsString, "device_type:android"};

            Call<SetIdResponse> call = ApiClient.getApiService().setId(deviceId, params);

            try {
                // Blocks on the job's worker thread until a reply or an exception.
                Response<SetIdResponse> response = call.execute();

                if (response.isSuccess()) {

                    // Jeigu pavyko
                    if (response.body().isSuccess()) {
                        // The flag is set only if the AppContext singleton exists at this moment.
                        // Otherwise the success is just logged.
                        if (AppContext.getInstance() != null) {
                            AppContext.getInstance().setDeviceIdSent(true);
                        }

                        log("Irenginio ID sekmingai nusiustas.");
                    } else {

                        log("Irenginio ID nebuvo priimtas.");
                    }

                } else {
                    log("Nepavyko nusiusti irenginio ID. Nepavyko uzklausa.");
                }
            } catch (Exception e) {

                // Jeigu klaidos metu yra message
                if (e.getMessage() == null) {
                    log("Nepavyko nusiusti irenginio ID. Klaidos teksto nera.");
                } else {
                    log("Nepavyko nusiusti irenginio ID: " + e.getMessage());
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
