/*
 * Hosts the main fragment and routes each incoming launch into it. onCreate and onNewIntent first
 * check for an EXIT extra, which marks the activity not running in AppContext and finishes it.
 * Otherwise they pass the intent to checkIntent, which asks the fragment to load a path or the
 * default URL. onCreate also resets shared AppContext flags before loading, keeps the system bars
 * hidden, and hides them again on a timer when they reappear. Back presses and permission results
 * go to the same fragment.
 */
package lt.lanlelin.protegus_opensee.activities;

import android.support.v4.app.FragmentActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lt.lanlelin.protegus_opensee.AppContext;
import lt.lanlelin.protegus_opensee.R;
import lt.lanlelin.protegus_opensee.fragments.MainActivityFragment;
import lt.lanlelin.protegus_opensee.util.KeyboardResizer;
import lt.lanlelin.protegus_opensee.util.NetworkUtils;

public class MainActivity extends FragmentActivity {

    /**
     * Loads the path passed in the intent extras or data.
     * On activity creation without a path, loads the default URL if no page is loaded yet.
     *
     * @param intent
     */
    private void checkIntent(Intent intent, boolean activityCreation) {

        NetworkUtils.debugLog(false,"MainActivity", "checkIntent " + intent.toString());
        // An explicit path extra wins over everything else, both on creation and on a later
        // intent; the notification flag defaults to false when absent.
        if (intent.hasExtra("path")) {
            String path = intent.getStringExtra("path");
            boolean fromNotification =  intent.getBooleanExtra("path_from_notification", false);

            getMainFragment().loadPath(path, fromNotification);

        } else {

            // On first creation without a path, any data URI is ignored and the default URL is
            // loaded, and only if AppContext reports that no page is loaded yet.
            if (activityCreation) {
                NetworkUtils.debugLog(false,"MainActivity", "checkIntent: firstLoad");
                if (!AppContext.getInstance().isPageLoaded()) {
                    getMainFragment().loadDefaultUrl();
                }

            } else {
                // For a later intent without a path extra, the data URI string is loaded
                // unchanged; an intent with neither does nothing and leaves the current page in
                // place.
                Uri data = intent.getData();
                if (data == null) {
                    return;
                }
                String path = data.toString();
                getMainFragment().loadPath(path, false);
            }

        }

    }

    /**
     * Looks up the fragment declared in activity_main by id, so it yields a fragment only after
     * setContentView has run; every routing method here depends on it.
     */
    private MainActivityFragment getMainFragment()
    {
        return (MainActivityFragment)getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    public void showToast(String error, int textVerticalGravity)
    {
        // Zero or negative means no vertical gravity was chosen, so the toast defaults to the top;
        // for example showToast(msg, 0) ends up with Gravity.TOP combined with Gravity.CENTER.
        if(textVerticalGravity <= 0)
        {
            textVerticalGravity = Gravity.TOP;
        }

        LayoutInflater inflater = getLayoutInflater();
        // The custom protegus_toast layout supplies the icon and text views that are filled in
        // below.
        View layout = inflater.inflate(R.layout.protegus_toast, findViewById(R.id.toast_layout_root));
        ImageView image = layout.findViewById(R.id.image);

        image.setImageResource(R.drawable.white_notif_icon);

        TextView text = layout.findViewById(R.id.text);
        text.setText(error);

        Toast toast = new Toast(getApplicationContext());
        // The chosen vertical gravity is combined with CENTER, and the toast is offset 20 pixels
        // on the y axis from that position.
        toast.setGravity((textVerticalGravity|Gravity.CENTER), 0, 20);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so default back handling never closes the activity here; the
        // fragment alone decides what back does.
        getMainFragment().handleBackButton(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        NetworkUtils.debugLog(false, "MainActivity", "onCreate");

        //IF APP REQUESTSEXIT
        if (getIntent().getBooleanExtra("EXIT", false))
        {
            // An EXIT request ends the activity before any layout or fragment exists, after
            // recording in AppContext that it is no longer running.
            AppContext.getInstance().setActivityRunning(false);
            finish();
            return;
        }

        // Both flags are reset on every creation; the creation branch of checkIntent reads the
        // page-loaded flag to decide whether to load the default URL.
        AppContext.getInstance().setPageLoaded(false);
        AppContext.getInstance().setInBackground(false);

        // The layout must be set before checkIntent, because getMainFragment looks the fragment up
        // in it.
        setContentView(R.layout.activity_main);
        KeyboardResizer.attach(this);
        checkIntent(getIntent(), true);

        // KitKat and newer get sticky immersive mode, Jelly Bean gets the same hidden bars without
        // the immersive flags, and older versions only hide the navigation bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hide system bars in immersive mode
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );


            // When the fullscreen bit is cleared because the bars were revealed, a one-shot timer
            // starts; its tick interval equals its 3 second duration, so only onFinish runs, and
            // it reapplies the same flags. Each such change starts its own timer.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                // System bars are visible, hide them again after a delay
                                new CountDownTimer(3 * 1000, 3 * 1000) {

                                    public void onFinish() {
                                        getWindow().getDecorView().setSystemUiVisibility(
                                                View.SYSTEM_UI_FLAG_LOW_PROFILE
                                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                        );
                                    }

                                    public void onTick(long millisUntilFinished) {
                                    }
                                }.start();
                            }
                        }
                    });
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Hide system bars
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );


            // Same re-hide timer as above, restoring the Jelly Bean flag set.
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
                    new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                // System bars are visible, hide them again after a delay
                                new CountDownTimer(3 * 1000, 3 * 1000) {

                                    public void onFinish() {
                                        getWindow().getDecorView().setSystemUiVisibility(
                                                View.SYSTEM_UI_FLAG_LOW_PROFILE
                                                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                        );
                                    }

                                    public void onTick(long millisUntilFinished) {
                                    }
                                }.start();
                            }
                        }
                    });
        }
        else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Handles intents delivered to an existing instance: the same EXIT check as onCreate, then
     * checkIntent with activityCreation false, so a data URI can be loaded but the default URL
     * never is.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        NetworkUtils.debugLog(false,"MainActivity", "on new intent");
        super.onNewIntent(intent);

        //IF APP REQUESTS EXIT
        if (intent.getBooleanExtra("EXIT", false)) {
            AppContext.getInstance().setActivityRunning(false);
            this.finish();
            return;
        }
        checkIntent(intent, false);

    }

    /**
     * Passes permission request results to the main fragment.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logDebug("********************** request permission result " + Integer.toString(requestCode));
        // Codes 103 to 105 go to the matching fragment callback without the permission or grant
        // arrays; 102 and any other code lead to no action.
        switch (requestCode) {
            case 102:

                break;
            case 103:
                getMainFragment().onFineLocationPermissionResult();
                break;
            case 104:
                getMainFragment().onChangeWifiPermissionResult();
                break;
            case 105:
                getMainFragment().onNetworkStatePermissionResult();
                break;
        }

    }

    private void logDebug(String message)
    {
    }
}
