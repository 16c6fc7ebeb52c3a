/*
 * Lets the user pick which area a newly placed widget shows. IntentServiceGetAreaList is asked for
 * the areas, and its local broadcast is answered by one icon and radio button per area; a click
 * enables the add button, which stores the choice, draws the widget and returns RESULT_OK. A
 * 10-second timer runs alongside the receiver. An answer cancels the timer, while the timer only
 * shows the tappable failure text and leaves the receiver registered, so a late answer still fills
 * the list.
 */
package lt.lanlelin.protegus_opensee;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_opensee.activities.MainActivity;
import lt.lanlelin.protegus_opensee.services.IntentServiceGetAreaList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Configuration screen for an area widget. It lists the areas IntentServiceGetAreaList
 * broadcasts and saves the one picked as AreaWidgetProvider reads it: "w<widgetId>" → area id in
 * the SwitchWidget file, and the area's own state in "SwitchWidget.<areaId>.2".
 */
public class AreaWidgetConfigureActivity extends AppCompatActivity {

    /**
     * Every radio button added so far; the rows are separate LinearLayouts with no RadioGroup, so
     * a click walks this list to uncheck the others.
     */
    private final List<RadioButton> radioButtons = new ArrayList<>();
    private AreaListReceiver areaListReceiver;
    private CountDownTimer antifreezeTimer;
    /**
     * The area JSON object last clicked; it stays null until a radio is clicked, and the add
     * button stays disabled until then.
     */
    private JSONObject picked = null;
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent carries no id, in which case onCreate
     * finishes at once.
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private static String text(String key) {
        return AppPreferences.getInstance().getStoredString(key);
    }

    /**
     * Puts the screen back into its loading state and starts the timer before the service, so the
     * timer is already running whenever an answer can arrive. It is called from onCreate and again
     * on each tap of the failure text.
     */
    private void requestList() {
        findViewById(R.id.failureLab).setVisibility(View.GONE);
        findViewById(R.id.loadingMessage).setVisibility(View.VISIBLE);
        findViewById(R.id.loginContainer).setVisibility(View.GONE);
        antifreezeTimer.start();
        // An earlier answer unregistered the receiver; a timed-out request left it registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(areaListReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(areaListReceiver,
                new IntentFilter("lt.protegus_opensee.AREA_LIST"));
        // The service answers on the action lt.protegus_opensee.AREA_LIST with either
        // error_not_logged_in or a JSON array string in "list".
        getApplicationContext().startService(new Intent(getApplicationContext(), IntentServiceGetAreaList.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The widget host drops the widget unless it gets RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.switch_widget_configure);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.widgetConfigHeader)).setText(text("mobileapp.titles.areaWidgetConfigurationHeader"));
        ((TextView) findViewById(R.id.loadingMessage)).setText(text("mobileapp.statuses.loadingAreas"));
        ((TextView) findViewById(R.id.mustLoginLab)).setText(text("mobileapp.errors.notLoggedIn"));
        TextView failureLab = findViewById(R.id.failureLab);
        failureLab.setText(text("mobileapp.errors.areaListFailed"));
        failureLab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestList();
            }
        });
        Button loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setText(text("mobileapp.buttons.logIn"));
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity in a new task with action "open" and closes this screen; the
                // result is still RESULT_CANCELED, so the widget is not kept.
                startActivity(new Intent(getApplicationContext(), MainActivity.class)
                        .setAction("open").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                finish();
            }
        });
        Button addButton = findViewById(R.id.add_button);
        addButton.setText(text("mobileapp.buttons.addWidget"));
        // Enabled only from a radio's click, so saveWidgetConfig runs only after picked is set.
        addButton.setEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveWidgetConfig();
            }
        });

        // Without an answer in 10 seconds the list is taken as failed, and a tap asks again.
        antifreezeTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            // Shows the failure text, which can be tapped to ask again, and hides the loading
            // text; the receiver stays registered.
            public void onFinish() {
                findViewById(R.id.failureLab).setVisibility(View.VISIBLE);
                findViewById(R.id.loadingMessage).setVisibility(View.GONE);
            }
        };
        // Created before requestList, because requestList unregisters and then registers this same
        // receiver.
        areaListReceiver = new AreaListReceiver();
        requestList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After an answer the receiver is already unregistered; LocalBroadcastManager ignores an
        // unregister for a receiver it doesn't hold.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(areaListReceiver);
    }

    /**
     * Writes two preference files. In the SwitchWidget file, "w<id>" gets the area id and
     * "w<id>_t" gets 2, the same value that DeviceSetup.build gives an area as widget_type. The
     * per-area file "SwitchWidget.<areaId>.2" gets the area's fields. Example: widget 17 and area
     * 5 give w17=5 and w17_t=2, and the file lt.lanlelin.protegus_opensee.SwitchWidget.5.2.
     */
    private void saveWidgetConfig() {
        try {
            int areaId = picked.getInt("area_id");
            getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget", MODE_PRIVATE).edit()
                    .putInt("w" + widgetId, areaId)
                    .putInt("w" + widgetId + "_t", 2)
                    .apply();
            // Stored under two keys. AreaActionActivity compares an old_area_bound_to_pgm extra
            // with the fresh status to notice that an area has lost its PGM binding.
            boolean boundToPgm = picked.getInt("is_bound_to_pgm") == 1;
            SharedPreferences.Editor area = getSharedPreferences(
                    "lt.lanlelin.protegus_opensee.SwitchWidget." + areaId + ".2", MODE_PRIVATE).edit();
            area.putInt("area_id", areaId);
            area.putString("area_name", picked.getString("area_name"));
            area.putBoolean("area_alarmed", picked.getBoolean("alarmed"));
            // The server's status string is kept as icon_number, which is the value
            // DeviceSetup.areaBitmap maps to a drawable.
            area.putString("icon_number", picked.getString("status"));
            area.putBoolean("area_bound_to_pgm", boundToPgm);
            area.putBoolean("pgm_enabled", picked.getInt("pgm_enabled") == 1);
            area.putBoolean("old_area_bound_to_pgm", boundToPgm);
            area.apply();
        } catch (Exception e) {
            // A missing or mistyped field lands here before the widget is drawn and before
            // RESULT_OK is set, so the screen stays open. Any SwitchWidget mapping already applied
            // stays written.
            return;
        }
        // The widget is drawn before RESULT_OK is set, and the result intent carries the widget id
        // back to the host.
        AreaWidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), widgetId);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        finish();
    }

    /**
     * Handles the area list answer: it stops listening and the timer, then shows either the log-in
     * prompt or one row per area.
     */
    private class AreaListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistered on the first answer so that a second broadcast can't add another copy
            // of the list; requestList registers it again.
            LocalBroadcastManager.getInstance(AreaWidgetConfigureActivity.this).unregisterReceiver(areaListReceiver);
            antifreezeTimer.cancel();
            TextView loadingMessage = findViewById(R.id.loadingMessage);
            loadingMessage.setVisibility(View.GONE);
            if (intent.getBooleanExtra("error_not_logged_in", false)) {
                findViewById(R.id.loginContainer).setVisibility(View.VISIBLE);
                return;
            }
            try {
                JSONArray areas = new JSONArray(intent.getStringExtra("list"));
                LinearLayout layout = findViewById(R.id.contentLayout);
                for (int i = 0; i < areas.length(); i++) {
                    final JSONObject area = areas.getJSONObject(i);
                    LinearLayout row = new LinearLayout(AreaWidgetConfigureActivity.this);
                    ImageView icon = new ImageView(AreaWidgetConfigureActivity.this);
                    // An area bound to a PGM that is not enabled gets the "-1" icon. Example:
                    // is_bound_to_pgm 1 with pgm_enabled 0 gives "-1", while is_bound_to_pgm 0
                    // always shows the area's status.
                    boolean outputOff = area.getInt("is_bound_to_pgm") == 1 && area.getInt("pgm_enabled") != 1;
                    new DeviceSetup(AreaWidgetConfigureActivity.this).applyAreaIcon(
                            outputOff ? "-1" : area.getString("status"), area.getBoolean("alarmed"), false, icon);
                    // LinearLayout.LayoutParams takes pixels, so the icon is 96 by 96 pixels
                    // whatever the screen density.
                    row.addView(icon, new LinearLayout.LayoutParams(96, 96));
                    final RadioButton radio = new RadioButton(AreaWidgetConfigureActivity.this);
                    radio.setText(area.getString("area_name") + "\n" + area.getString("system_name"));
                    radio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            for (RadioButton other : radioButtons) {
                                other.setChecked(other == radio);
                            }
                            picked = area;
                            findViewById(R.id.add_button).setEnabled(true);
                        }
                    });
                    radioButtons.add(radio);
                    row.addView(radio);
                    layout.addView(row);
                }
                // An empty array reuses the loading text line to say that no areas were found.
                if (areas.length() == 0) {
                    loadingMessage.setText(text("mobileapp.statuses.noAreasFound"));
                    loadingMessage.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                // A "list" that is not a JSON array, or an area that is missing a field, shows the
                // tappable failure text; rows added before the bad area stay on screen.
                findViewById(R.id.failureLab).setVisibility(View.VISIBLE);
            }
        }
    }
}
