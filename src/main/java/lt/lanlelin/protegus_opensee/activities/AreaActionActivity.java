/*
 * Runs one area action as a chain of service calls, with the shared field "step" naming the only
 * answer the receiver takes. handleIntent asks for the status. onStatus then stops on a PGM
 * problem, offers a reaction to an alarm, or offers the states. A chosen state goes through the
 * PIN field, when asked for, to sendState. A set answer listing failed zones leads to askBypass,
 * and the bypass answer sends the state again. Other answers to react or set trigger one last
 * status request, the "final" step, whose answer redraws widgets and closes the screen.
 */
package lt.lanlelin.protegus_opensee.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_opensee.AppPreferences;
import lt.lanlelin.protegus_opensee.AreaWidgetProvider;
import lt.lanlelin.protegus_opensee.DeviceSetup;
import lt.lanlelin.protegus_opensee.PinEntryListener;
import lt.lanlelin.protegus_opensee.PinField;
import lt.lanlelin.protegus_opensee.R;
import lt.lanlelin.protegus_opensee.services.IntentServiceBypassZones;
import lt.lanlelin.protegus_opensee.services.IntentServiceGetAreaStatus;
import lt.lanlelin.protegus_opensee.services.IntentServiceReact;
import lt.lanlelin.protegus_opensee.services.IntentServiceSetAreaStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity which controls an area when an area widget or shortcut is used: its status first,
 * then a reaction to an alarm, or a new state (with the PIN when the area asks for one, and a
 * bypass of the zones that stop it), and last the area's widgets redrawn. The area services
 * answer with the "step" they were started for.
 */
public class AreaActionActivity extends Activity implements PinEntryListener {

    /**
     * Used by the inner listeners and runnables to finish the screen; set in onCreate.
     */
    private Activity activity = null;
    private StatusReceiver receiver = null;
    /** The step whose answer the screen waits for: status, react, set, bypass or final. */
    private String step = null;
    /**
     * The latest status answer. Its area_id, system_id and ask_for_pin feed the later steps;
     * choices appear only once it is set.
     */
    private Intent status = null;
    private String shortcutId;
    private int widgetId;
    private boolean oldBoundToPgm;
    /**
     * 0 to 3: the index of the chosen state button, sent as icon_number.
     */
    private int newState;
    /**
     * Null until a PIN is entered; it is reused for the bypass and for the state sent again after
     * it.
     */
    private String pin = null;
    private ArrayList<String> zonesToBypass = new ArrayList<>();

    private static String text(String key) {
        return AppPreferences.getInstance().getStoredString(key);
    }

    private void handleIntent(Intent intent) {
        widgetId = intent.getIntExtra("widget_id", 0);
        shortcutId = intent.getStringExtra("shortcut_id");
        // A widget launch carries no shortcut_id, so one is built with 0 as its last part; for
        // example item 5 gives "5|area|0".
        if (shortcutId == null) {
            shortcutId = intent.getIntExtra("item_id", 0) + "|area|" + 0;
        }
        oldBoundToPgm = intent.getBooleanExtra("old_area_bound_to_pgm", false);
        // The icon from the launch extras is shown dimmed until the fresh status replaces it.
        new DeviceSetup(getApplicationContext()).applyAreaIcon(intent.getStringExtra("icon_number"),
                intent.getBooleanExtra("area_alarmed", false), true, findViewById(R.id.areaIcon));
        requestStatus("status");
    }

    /**
     * step is set before the service starts, so only this request's answer is taken and answers
     * for any other step are dropped. The choices and the message are cleared and the loader is
     * shown.
     */
    private void startStep(String next, Intent serviceIntent) {
        step = next;
        findViewById(R.id.areaLoader).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.areaChoices)).removeAllViews();
        ((TextView) findViewById(R.id.areaMessage)).setText("");
        serviceIntent.putExtra("step", next);
        getApplicationContext().startService(serviceIntent);
    }

    private void requestStatus(String next) {
        startStep(next, new Intent(getApplicationContext(), IntentServiceGetAreaStatus.class)
                .putExtra("shortcut_id", shortcutId)
                .putExtra("widget_id", widgetId));
    }

    private void sendState() {
        startStep("set", new Intent(getApplicationContext(), IntentServiceSetAreaStatus.class)
                .putExtra("item_id", status.getIntExtra("area_id", 0))
                .putExtra("area_pin", pin)
                .putExtra("icon_number", String.valueOf(newState))
                .putExtra("shortcut_id", shortcutId)
                .putExtra("widget_id", widgetId));
    }

    private void onStatus(Intent intent) {
        status = intent;
        // Clearing step means no broadcast is handled while the screen waits for the user.
        step = null;
        findViewById(R.id.areaLoader).setVisibility(View.INVISIBLE);
        boolean alarmed = intent.getBooleanExtra("area_alarmed", false);
        boolean boundToPgm = intent.getBooleanExtra("area_bound_to_pgm", false);
        new DeviceSetup(getApplicationContext()).applyAreaIcon(intent.getStringExtra("icon_number"), alarmed, false,
                findViewById(R.id.areaIcon));

        // The PGM checks come before the alarm and state choices, so an area with a disabled or
        // lost PGM only shows an error and closes.
        if (boundToPgm && !intent.getBooleanExtra("pgm_enabled", false)) {
            redrawWidgets();
            showErrorAndFinish(text("mobileapp.errors.areaPgmDisabled"));
        } else if (oldBoundToPgm && !boundToPgm) {
            redrawWidgets();
            showErrorAndFinish(text("mobileapp.errors.areaPgmUnbound"));
        } else if (alarmed && intent.getBooleanExtra("can_react", false)) {
            ((TextView) findViewById(R.id.areaMessage)).setText(text("systems.notifications.reactMessage"));
            addChoice(text("mobileapp.buttons.ok"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startStep("react", new Intent(getApplicationContext(), IntentServiceReact.class)
                            .putExtra("system_id", status.getIntExtra("system_id", 0))
                            .putExtra("area_id", status.getIntExtra("area_id", 0)));
                }
            });
            addCancel();
        } else {
            int[] labels = {R.string.area_state_0, R.string.area_state_1, R.string.area_state_2, R.string.area_state_3};
            // no_stay_sleep_buttons leaves only states 0 and 1; otherwise all four are shown, and
            // each button's index is the state it sends.
            int states = intent.getBooleanExtra("no_stay_sleep_buttons", false) ? 2 : 4;
            for (int state = 0; state < states; state++) {
                final int chosen = state;
                addChoice(getString(labels[state]),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                newState = chosen;
                                // ask_for_pin is read from the status at click time; when set, the
                                // PIN field is shown and onPinEntered sends the state.
                                if (status.getBooleanExtra("ask_for_pin", false)) {
                                    PinField pinField = findViewById(R.id.areaPin);
                                    pinField.setVisibility(View.VISIBLE);
                                    pinField.requestFocus();
                                } else {
                                    sendState();
                                }
                            }
                        });
            }
        }
    }

    @Override
    public void onPinEntered(PinField field, String pin) {
        // A PIN shorter than 4 characters stays in the field with a message, and nothing is sent.
        if (pin.length() < 4) {
            Toast.makeText(getApplicationContext(), text("mobileapp.errors.pinTooShort"), Toast.LENGTH_LONG).show();
            return;
        }
        this.pin = pin;
        field.setVisibility(View.GONE);
        sendState();
    }

    /**
     * Lists the zones that stopped the new state, each checked, to bypass them and send the
     * state again.
     */
    private void askBypass(String failedZones) throws JSONException {
        step = null;
        findViewById(R.id.areaLoader).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.areaMessage)).setText(text("systems.titles.bypassZones"));
        final List<CheckBox> boxes = new ArrayList<>();
        // failedZones is a JSON array of objects with name and id; each box keeps its zone id as
        // its tag.
        JSONArray zones = new JSONArray(failedZones);
        for (int i = 0; i < zones.length(); i++) {
            JSONObject zone = zones.getJSONObject(i);
            CheckBox box = new CheckBox(this);
            box.setText(zone.getString("name"));
            box.setTag(zone.getString("id"));
            box.setChecked(true);
            ((LinearLayout) findViewById(R.id.areaChoices)).addView(box);
            boxes.add(box);
        }
        addChoice(text("mobileapp.buttons.ok"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only checked boxes are bypassed, and every box starts checked. The answer to the
                // bypass step makes the receiver call sendState again with the same state and PIN.
                zonesToBypass = new ArrayList<>();
                for (CheckBox box : boxes) {
                    if (box.isChecked()) {
                        zonesToBypass.add((String) box.getTag());
                    }
                }
                startStep("bypass", new Intent(getApplicationContext(), IntentServiceBypassZones.class)
                        .putExtra("system_id", status.getIntExtra("system_id", 0))
                        .putExtra("area_id", status.getIntExtra("area_id", 0))
                        .putExtra("area_pin", pin)
                        .putStringArrayListExtra("zones_to_bypass", zonesToBypass));
            }
        });
        addCancel();
    }

    private void addChoice(String label, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(listener);
        ((LinearLayout) findViewById(R.id.areaChoices)).addView(button);
    }

    private void addCancel() {
        addChoice(text("mobileapp.buttons.cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /**
     * Redraws every widget of the area with its last status. A shortcut needs nothing more:
     * IntentServiceGetAreaStatus updates it.
     */
    private void redrawWidgets() {
        // widgetId is 0 when the intent has no widget_id, as with a shortcut, so only a widget
        // launch redraws widgets.
        if (widgetId != 0) {
            AreaWidgetProvider.updateWidgetsForArea(getApplicationContext(), status.getIntExtra("area_id", 0),
                    status.getBooleanExtra("area_alarmed", false),
                    Integer.parseInt(status.getStringExtra("icon_number")),
                    status.getBooleanExtra("area_bound_to_pgm", false),
                    status.getBooleanExtra("pgm_enabled", false));
        }
    }

    /**
     * Shows error message and in delayed handler calls finish.
     */
    private void showErrorAndFinish(String error) {
        // step is cleared so that no broadcast is acted on during the 2-second wait before the
        // screen closes.
        step = null;
        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, 2000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area_action);
        activity = this;
        ((PinField) findViewById(R.id.areaPin)).setPinEntryListener(this);

        receiver = new StatusReceiver();
        // Registered for the whole life of the screen; StatusReceiver filters answers by step
        // rather than by when it is registered.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("lt.protegus_opensee.BROADCAST"));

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
        // Only the openShortcut and handleWidget actions restart the chain for a screen that is
        // already open; other intents are ignored.
        if ("openShortcut".equals(intent.getAction()) || "handleWidget".equals(intent.getAction())) {
            handleIntent(intent);
        }
    }

    /**
     * Handles the area services' results for the step the screen waits for.
     */
    private class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null step means no answer is awaited; a step that doesn't match is the answer to
            // another request and is dropped.
            String answered = step;
            if (answered == null || !answered.equals(intent.getStringExtra("step"))) {
                return;
            }
            // Any of the three error extras ends the screen, whatever step it answers.
            if (intent.hasExtra("error")) {
                showErrorAndFinish(intent.getStringExtra("error"));
            } else if (intent.hasExtra("connection_error")) {
                showErrorAndFinish(text("mobileapp.errors.connectionErrorTryAgain"));
            } else if (intent.hasExtra("request_error")) {
                showErrorAndFinish(text("mobileapp.errors.requestError") + " " + intent.getStringExtra("request_error"));
            } else if (answered.equals("status")) {
                onStatus(intent);
            } else if (answered.equals("set") && intent.hasExtra("area_failed_zones")) {
                try {
                    askBypass(intent.getStringExtra("area_failed_zones"));
                } catch (JSONException e) {
                    showErrorAndFinish(e.getMessage());
                }
            } else if (answered.equals("bypass")) {
                sendState();
            } else if (answered.equals("final")) {
                // The final answer becomes the status, so redrawWidgets draws the newest state.
                status = intent;
                step = null;
                redrawWidgets();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                }, 1000);
            } else {
                // Reached by the answer to react, and by the answer to set when it lists no failed
                // zones.
                requestStatus("final");
            }
        }
    }
}
