/*
 * Turns a notification's intent into a launch of MainActivity. When the incoming intent carries a
 * "path" extra, that value is copied onto a new MainActivity intent together with a flag marking
 * it as coming from a notification. Intents without the extra are ignored.
 */
package lt.lanlelin.protegus_opensee.services;

import android.app.IntentService;
import android.content.Intent;

import lt.lanlelin.protegus_opensee.activities.MainActivity;
import lt.lanlelin.protegus_opensee.util.NetworkUtils;

public class IServiceOpenNotification extends IntentService {

    public IServiceOpenNotification() {
        super("IServiceOpenNotif");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            if(intent.hasExtra("path")) {
                logMessage("starting MainActivity");
                String pathFromNotification = intent.getStringExtra("path");
                Intent intentStartMainActivity = new Intent(this, MainActivity.class);
                intentStartMainActivity.putExtra("path", pathFromNotification);
                intentStartMainActivity.putExtra("path_from_notification", true);
                // NEW_TASK is needed because the activity is started from a service context, which
                // has no task of its own to join.
                intentStartMainActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intentStartMainActivity);
            }
        }
    }
    private void logMessage(String message) {
        NetworkUtils.debugLog(false, "IServiceOpenNotif", message);
    }
}
