/*
 * Fetches a fixed set of translation texts from the server and saves each one in AppPreferences
 * under its own key. The start method queues the work. onHandleWork passes it to handleIntent,
 * which ignores the intent and calls fetchTranslations. The request runs synchronously on the
 * worker thread. Every failure is only logged, so the stored texts keep their earlier values
 * unless the loop has already overwritten some of them.
 */
package lt.lanlelin.protegus_opensee.services;

import android.support.v4.app.JobIntentService;

import android.content.Context;
import android.content.Intent;

import lt.lanlelin.protegus_opensee.AppPreferences;
import lt.lanlelin.protegus_opensee.api.ApiClient;
import lt.lanlelin.protegus_opensee.response.TranslationResponse;
import lt.lanlelin.protegus_opensee.util.NetworkUtils;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class IntentServiceGetTranslation extends JobIntentService {

    public static void start(Intent intent, Context context) {
        // Job id 2 is the id JobIntentService uses for this class's work, and every call for this
        // class must pass the same id.
        JobIntentService.enqueueWork(context, IntentServiceGetTranslation.class, 2, intent);
    }

    // Vykdomas eileje laukiantis darbas
    @Override
    protected void onHandleWork(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Apdoroja kodyni intenta
     *
     * @param intent intent
     */
    protected void handleIntent(Intent intent) {

        // The intent carries no data for this work, so each run requests the same keys.
        fetchTranslations();
    }

    /**
     * Isgaunamas reiksmes is serverio ir jas issaugo.
     */
    private void fetchTranslations() {

        NetworkUtils.debugLog(false, "ISGetTranslations", "Gaunami vertimai...");
        // The same array is sent as the request and then drives the store loop, so a key added
        // here is both fetched and saved.
        String[] keys = new String[]{
                "mobileapp.errors.noConnection",
                "general.download.started",
                "general.download.finished",
                "mobileapp.errors.shortcutNotAvailable",
                "mobileapp.statuses.loadingSwitches",
                "mobileapp.titles.switchWidgetConfigurationHeader",
                "mobileapp.buttons.addWidget",
                "mobileapp.errors.switchListFailed",
                "mobileapp.buttons.logIn",
                "mobileapp.errors.notLoggedIn",
                "mobileapp.statuses.noSwitchesFound",
                "mobileapp.errors.connectionErrorTryAgain",
                "mobileapp.titles.clickToExit",
                "mobileapp.errors.pinTooShort",
                "mobileapp.statuses.loadingAreas",
                "mobileapp.statuses.noAreasFound",
                "mobileapp.titles.areaWidgetConfigurationHeader",
                "mobileapp.errors.areaListFailed",
                "systems.notifications.reactMessage",
                "mobileapp.errors.requestError",
                "systems.titles.bypassZones",
                "mobileapp.errors.areaPgmDisabled",
                "mobileapp.errors.areaPgmUnbound",
                "mobileapp.buttons.cancel",
                "mobileapp.buttons.ok",
                "mobileapp.titles.locationServiceOffTitle",
                "mobileapp.titles.locationServiceOffText"
        };
        Call<TranslationResponse> call = ApiClient.getApiService().getTranslation(keys);

        try {
            // execute() blocks until the reply arrives, which is acceptable because onHandleWork
            // runs off the main thread.
            Response<TranslationResponse> response = call.execute();
            if (response.isSuccess()) {
                TranslationResponse translationResponse = response.body();
                // The HTTP status was fine, and this is the server's own success flag inside the
                // body.
                if (translationResponse.isSuccess()) {
                    //Sekmingai atsiustos reiksmes.
                    JSONObject jsonObject = new JSONObject(translationResponse.getTranslations());

                    for (int i = 0; i < keys.length; i++) {

                        String key = keys[i];
                        // getString throws when a key is absent from the reply. The loop then
                        // stops in the catch below, leaving earlier keys saved and later ones
                        // untouched. For example, if the third key is missing, only the first two
                        // are updated.
                        String value = jsonObject.getString(key);

                        AppPreferences.getInstance().putStoredString(key, value);
                    }
                } else {
                    NetworkUtils.debugLog(false, "ISGetTranslations", "Kazkodel nepavyko gauti vertimu. Atsakymas neigiamas.");
                }

            } else {
                NetworkUtils.debugLog(false, "ISGetTranslations", "Nepavyko gauti vertimu: " + response.errorBody().toString());
            }
        } catch (Exception e) {
            // Network errors and JSON parse errors both end here and are only logged.
            NetworkUtils.debugLog(false, "ISGetTranslations", e.toString());
        }
        // Logged after both success and failure.
        NetworkUtils.debugLog(false, "ISGetTranslations", "Baigta");
    }
}
