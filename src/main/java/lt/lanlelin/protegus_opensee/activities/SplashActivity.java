/*
 * Shows the splash layout for a duration taken from resources, then starts MainActivity and
 * finishes. Before the wait, a custom-scheme link in the launch intent is rewritten to an https
 * path and kept in pendingPath, which openMainActivity hands over as the path extra. Alongside the
 * wait, onCreate queues a GCM registration job when no registration id is stored and a network is
 * available.
 */
package lt.lanlelin.protegus_opensee.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import lt.lanlelin.protegus_opensee.AppContext;
import lt.lanlelin.protegus_opensee.AppPreferences;
import lt.lanlelin.protegus_opensee.R;
import lt.lanlelin.protegus_opensee.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus_opensee.util.NetworkUtils;

/**
 * Splash activity. Reveals when app opens itself.
 */
public class SplashActivity extends Activity {

    /**
     * Path for redirection. Loaded from custom url scheme link.
     */
    private String pendingPath;

    /**
     * Reads path from intent. Scheme name of path is replaced with https://.
     */
    private void readIntentPath() {
        Uri data = getIntent().getData();
        if (data != null) {
            String scheme = data.getScheme();
            String uri = data.toString();
            pendingPath = uri.replace(scheme + "://", "https://");

            NetworkUtils.debugLog(false,"SplashActivity", "Path from custom url scheme link " + pendingPath);
        }

    }

    /**
     * Returns apps context, falling back to this activity.
     *
     * @return
     */
    private Context getSafeContext()
    {
        // Tries the application context, then the AppContext singleton, then this activity, and
        // takes the first that is not null.
        Context context = getApplicationContext();

        if (context == null)
        {
            context = AppContext.getInstance();
        }

        if(context == null)
        {
            context = this;
        }

        return context;
    }

    /**
     * Opens main activity and finishes this.
     */
    private void openMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        // Cleared after it is copied into the extras so the link is forwarded only once;
        // MainActivity's checkIntent reads these two extras.
        if(pendingPath != null) {
            intent.putExtra("path", pendingPath);
            intent.putExtra("path_from_notification", false);
            pendingPath = null;
        }
        startActivity(intent);
        finish();
    }

    /**
     * Starts waiter async task and registration to GCM if needed.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        readIntentPath();
        NetworkUtils.debugLog(false,"SplashActivity", getIntent().toString());


        // The wait runs on a background thread, so the registration below starts without waiting
        // for it.
        new WaiterTask().execute();


        // Start service for registering to GCM.
        if (AppPreferences.getInstance().getDeviceRegistrationId().equals("") && NetworkUtils.isNetworkAvailable()) {

            Context context = getSafeContext();
            if(context == null)
            {
                reportError("Nepavyko token registracija, nes nera konteksto.");
                return;
            }

            // Reached only when no registration id is stored and a network is available; the job
            // is queued with the register action rather than started directly.
            Intent intent = new Intent(context, IntentServiceGCMRegistration.class);
            intent.setAction("action_register_to_gcm");
            IntentServiceGCMRegistration.enqueueRegistration(intent, context);
        }
    }

    /**
     * Error reporting hook; does nothing.
     * @param errorMessage
     */
    private void reportError(String errorMessage)
    {
    }



    @Override
    protected void onPause() {
        super.onPause();
        NetworkUtils.debugLog(false,"SplashActivity", "onPause");
    }

    /**
     * Waiter async class. After it finishes, opens main activity.
     */
    private class WaiterTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                NetworkUtils.debugLog(false,"SplashActivity", "Launched waiter async task");

                // Sleeps for splash_activity_duration milliseconds. Any exception, including an
                // interrupt, is only logged and the task still completes, so the main activity
                // opens early rather than never.
                Thread.sleep(SplashActivity.this.getResources().getInteger(R.integer.splash_activity_duration));
            } catch (Exception e) {
                NetworkUtils.debugLog(false,"SplashActivity", "waiterAsyncTask interrupted");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            NetworkUtils.debugLog(false,"SplashActivity", "Waiter task completed");
            // A splash left or rotated away has no main screen to open; a new one waits again.
            if (!isFinishing() && !isChangingConfigurations()) {
                openMainActivity();
            }
        }
    }

}
