/*
 * Toggles a switch or PGM output for a shortcut or home screen widget through a two-step exchange
 * with background services. handleIntent shows the current icon and starts a status service.
 * StatusReceiver, registered on the local broadcast channel, takes each reply and uses
 * currentState to tell the status reply from the reply to the set request it then sends with the
 * opposite on value. After the second reply it updates the shortcut or widget and finishes; an
 * error in either step shows a toast and finishes after a delay.
 */
package lt.lanlelin.protegus_opensee.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import lt.lanlelin.protegus_opensee.AppPreferences;
import lt.lanlelin.protegus_opensee.DeviceSetup;
import lt.lanlelin.protegus_opensee.R;
import lt.lanlelin.protegus_opensee.SwitchWidget;
import lt.lanlelin.protegus_opensee.services.IntentServiceGetPgmStatus;
import lt.lanlelin.protegus_opensee.services.IntentServiceGetSwitchStatus;
import lt.lanlelin.protegus_opensee.services.IntentServiceSetSwitchStatus;

/**
 * Activity which toggles a switch or PGM state when a shortcut or widget is used.
 */
public class SwitchActionActivity extends Activity {

    /**
     * Progress of the exchange; while it is None, incoming broadcasts are ignored.
     */
    private enum  ActionState {
        None,
        GetPrimaryStatus,
        SendNewStatus,
        GetSecondaryStatus
    }

    private ActionState currentState = ActionState.None;
    /**
     * Kept so the delayed Runnables can call finish on this activity.
     */
    private Activity activity = null;
    private StatusReceiver receiver = null;

    private void handleIntent(Intent intent) {


        // Missing extras default to null strings, false and 0; widget_type 0 selects the switch
        // service and 1 the PGM service.
        String iconNumber = intent.getStringExtra("icon_number");
        String shortcutId = intent.getStringExtra("shortcut_id");
        boolean isOn = intent.getBooleanExtra("is_on", false);
        Integer widgetId = intent.getIntExtra("widget_id", 0);
        Integer itemId = intent.getIntExtra("item_id", 0);
        int widgetType = intent.getIntExtra("widget_type", 0);

        ImageView iconView = findViewById(R.id.switchIcon);

        /* UPDATE ICON */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            // From Android M the icon comes from DeviceSetup for the given icon number and state;
            // older versions fall back to fixed on and off drawables.
            iconView.setImageIcon(new DeviceSetup(getApplicationContext()).getShortcutIcon(iconNumber, isOn));

        }else {
            if(isOn)
            {
                iconView.setImageResource(R.drawable.icon_pgm_on);
            }else{
                iconView.setImageResource(R.drawable.icon_pgm_off);
            }
        }

        // Set before the service starts so the first broadcast is taken as the status reply; a new
        // intent restarts the exchange from here.
        currentState = ActionState.GetPrimaryStatus;


        Intent serviceIntent = null;
        if(widgetType == 0)
        {
            serviceIntent = new Intent(getApplicationContext(), IntentServiceGetSwitchStatus.class);
            if(shortcutId == null)
            {
                // Without a shortcut id, one is built from the item id: item 7 gives 7|switch|0,
                // or 7|pgm|0 for a PGM.
                shortcutId = String.valueOf(itemId) + "|switch|" + 0;
            }
        }
        else if(widgetType == 1)
        {
            serviceIntent = new Intent(getApplicationContext(), IntentServiceGetPgmStatus.class);
            if(shortcutId == null)
            {
                shortcutId = String.valueOf(itemId) + "|pgm|" + 0;
            }
        }

        if(serviceIntent != null) {

            serviceIntent.setAction("get");
            serviceIntent.putExtra("shortcut_id", shortcutId);
            serviceIntent.putExtra("widget_id", widgetId);


            // The reply comes back as a local broadcast with action lt.protegus_opensee.BROADCAST,
            // which StatusReceiver handles.
            getApplicationContext().startService(serviceIntent);
        }
        else{
            logError("Neatpazintas widget type, todel nebuvo sukurtas naujas Intent. " + widgetType);
        }

    }


    /**
     * Shows error message and in delayed handler calls finish.
     */
    private void showErrorAndFinish(String error)
    {
        // Resetting the state first makes StatusReceiver ignore any further replies during the 2
        // second delay before finish.
        currentState = ActionState.None;
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_action);
        activity = this;

        // The receiver is registered before handleIntent starts any service, so no reply can
        // arrive before it is listening; onDestroy unregisters it.
        IntentFilter filter = new IntentFilter("lt.protegus_opensee.BROADCAST");
        receiver = new StatusReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the openShortcut and handleWidget actions restart the exchange; other new intents
        // are ignored.
        if(intent != null && intent.getAction() != null && intent.getAction().equals( "openShortcut" )) {

            handleIntent(intent);

        }else if(intent != null && intent.getAction() != null && intent.getAction().equals( "handleWidget" )) {

            handleIntent(intent);

        }

    }


    /**
     * Handles service reuslts.
     */
    private class StatusReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(action == null){
                return;
            }

            // The action is checked again beyond the filter, and replies that arrive with no
            // exchange in progress are dropped.
            if(!action.contentEquals("lt.protegus_opensee.BROADCAST"))
            {
                return;
            }

            if(currentState == ActionState.None)
            {
                return;
            }
            else if(currentState == ActionState.GetPrimaryStatus)
            {
                // Error extras are tested in the order error, connection_error, request_error, and
                // the first present wins; the last two build their text from stored message keys.
                if(intent.hasExtra("error")) {

                    String error = intent.getStringExtra("error");
                    showErrorAndFinish(error);

                    return;
                }
                else if(intent.hasExtra("connection_error"))
                {
                    showErrorAndFinish(AppPreferences.getInstance().getStoredString("mobileapp.errors.connectionErrorTryAgain"));

                    return;
                }
                else if(intent.hasExtra("request_error"))
                {
                    String error = intent.getStringExtra("request_error");
                    showErrorAndFinish(AppPreferences.getInstance().getStoredString("mobileapp.errors.requestError") + " " + error);

                    return;
                }

                // Advanced before the set service starts, so its reply lands in the next branch.
                currentState = ActionState.SendNewStatus;


                String shortcutId = intent.getStringExtra("shortcut_id");
                String iconNumber = intent.getStringExtra("icon_number");
                boolean isOn = intent.getBooleanExtra("is_on", false);
                Integer pgmId = intent.getIntExtra("pgm_id", 0);
                Integer systemId = intent.getIntExtra("system_id", 0);
                Integer widgetId = intent.getIntExtra("widget_id", 0);
                int widgetType = intent.getIntExtra("widget_type", 0);

                ImageView iconView = findViewById(R.id.switchIcon);

                /* UPDATE ICON */
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                {
                    iconView.setImageIcon(new DeviceSetup(getApplicationContext()).getShortcutIcon(iconNumber, isOn));
                }

                //init service for setting values
                Intent serviceIntent = new Intent(getApplicationContext(), IntentServiceSetSwitchStatus.class);
                serviceIntent.setAction("set");
                // The reply's is_on is inverted, so a status of on sends off and the reverse; ids
                // and widget fields pass through from the reply unchanged.
                serviceIntent.putExtra("is_on", !isOn);
                serviceIntent.putExtra("pgm_id", pgmId);
                serviceIntent.putExtra("system_id", systemId);
                serviceIntent.putExtra("shortcut_id", shortcutId);
                serviceIntent.putExtra("widget_id", widgetId);
                serviceIntent.putExtra("widget_type", widgetType);
                getApplicationContext().startService(serviceIntent);

            }else if(currentState == ActionState.SendNewStatus)
            {

                // Cleared first so the exchange ends here whatever the outcome; the mini loader is
                // hidden before errors are checked.
                currentState = ActionState.None;

                //hide loaders
                ProgressBar loader = findViewById(R.id.switchMiniLoader);
                loader.setVisibility(View.INVISIBLE);

                if(intent.hasExtra("error")) {

                    String error = intent.getStringExtra("error");
                    showErrorAndFinish(error);

                    return;
                }
                else if(intent.hasExtra("connection_error"))
                {
                    showErrorAndFinish(AppPreferences.getInstance().getStoredString("mobileapp.errors.connectionErrorTryAgain"));

                    return;
                }
                else if(intent.hasExtra("request_error"))
                {
                    String error = intent.getStringExtra("request_error");
                    showErrorAndFinish(AppPreferences.getInstance().getStoredString("mobileapp.errors.requestError") + " " + error);

                    return;
                }

                String shortcutId = intent.getStringExtra("shortcut_id");
                // Here icon_number is read as an int, while the status reply carried it as a
                // string.
                Integer iconNumber = intent.getIntExtra("icon_number", 0);
                Boolean isOn = intent.getBooleanExtra("is_on", false);
                Boolean enabled = intent.getBooleanExtra("enabled", false);
                Integer widgetId = intent.getIntExtra("widget_id", 0);
                Integer pgmId = intent.getIntExtra("pgm_id", 0);
                int widgetType = intent.getIntExtra("widget_type", 0);

                ImageView iconView = findViewById(R.id.switchIcon);

                /* UPDATE ICON */
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
                {
                    iconView.setImageIcon(new DeviceSetup(getApplicationContext()).getShortcutIcon(iconNumber.toString(), isOn));
                }

                // A widget id of 0 means a shortcut, updated with type switch, or pgm when
                // widget_type is 1; otherwise the widget's state and icon are saved and redrawn.
                if(widgetId == 0) {
                    String type = "switch";
                    if(widgetType == 1)
                    {
                        type = "pgm";
                    }
                    new DeviceSetup(getApplicationContext())
                            .updateShortcut(shortcutId, isOn, enabled, null, iconNumber.toString(), type, pgmId);
                }
                else{

                    SwitchWidget.saveStateAndUpdate(getApplicationContext(), widgetId, isOn, iconNumber);
                }

                // Finishes one second after a successful update, half the delay used after an
                // error.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                }, 1 * 1000);
            }
        }
    }

    private static void logError(String message)
    {
    }

}
