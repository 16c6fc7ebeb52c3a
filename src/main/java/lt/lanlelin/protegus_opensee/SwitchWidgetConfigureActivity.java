/*
 * Lets the user choose one switch or PGM output for a newly placed home-screen widget, then hands
 * the widget back to the host. onCreate shows the localized labels, registers a local broadcast
 * receiver and starts a background service that fetches the output list. It also starts a
 * 10-second timer that shows a retry label if no answer comes. The receiver builds one clickable
 * row for each output that no confirmed widget already uses. Clicking a row writes the choice to
 * SharedPreferences with widget_confirmed false, and the add button marks it confirmed, refreshes
 * the widget and returns RESULT_OK; leaving any other way keeps RESULT_CANCELED.
 */
package lt.lanlelin.protegus_opensee;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import android.support.v4.content.LocalBroadcastManager;
import lt.lanlelin.protegus_opensee.activities.MainActivity;
import lt.lanlelin.protegus_opensee.api.ApiClient;
import lt.lanlelin.protegus_opensee.services.IntentServiceGetSwitchList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SwitchWidgetConfigureActivity extends AppCompatActivity {

    /**
     * The same instance as this, set in onCreate, used as the Context for LocalBroadcastManager
     * and for views built inside the listeners and the receiver.
     */
    private AppCompatActivity activity;
    /**
     * Registered in onCreate, unregistered by the first matching broadcast, registered again by
     * the retry label, and unregistered in onDestroy.
     */
    private SwitchListReceiver switchListReceiver;
    /**
     * Holds only the RadioButtons, one per shown row in list order; the buttons sit in separate
     * row layouts with no RadioGroup, so switchClickListener walks this list to keep just one
     * checked.
     */
    private ArrayList<View> radioButtons = new ArrayList<>();
    /**
     * The intent of the latest list request; the timer stops the service through it, and null
     * means no request was started.
     */
    private Intent serviceIntent = null;
    /**
     * Set true by the first matching broadcast and never cleared, so after that the timer can no
     * longer show the failure label.
     */
    private boolean listReceived = false;
    /**
     * Stays null when onCreate returns early, and is set back to null once the receiver cancels
     * it.
     */
    private CountDownTimer antifreezeTimer = null;

    /**
     * The host's id for the widget being configured; it forms the index keys, e.g. widget 57 uses
     * "w57" and "w57_t".
     */
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Attached to every row and its children, which all carry Output_ID and Output_Type tags; both
     * are compared because a switch and a PGM can share an id, e.g. switch 12 (type 0) and PGM 12
     * (type 1).
     */
    View.OnClickListener switchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // A missing tag throws while unboxing and ends in the catch below.
                int outputId = (int) v.getTag(R.id.Output_ID);
                int outputType = (int) v.getTag(R.id.Output_Type);
                for (int i = 0; i < radioButtons.size(); i++) {
                    View radioButon = radioButtons.get(i);
                    Checkable radio = (Checkable) radioButon;
                    int tempId = (int) radioButon.getTag(R.id.Output_ID);
                    int tempOutputType = (int) radioButon.getTag(R.id.Output_Type);
                    if (outputId == tempId && outputType == tempOutputType) {
                        radio.setChecked(true);
                        // The full output data is tagged only on the radio buttons, so it is read
                        // from the matching button rather than from the clicked view; each click
                        // overwrites the previous choice.
                        saveWidgetConfig(
                                tempId,
                                (int) radioButon.getTag(R.id.Pgm_ID),
                                (boolean) radioButon.getTag(R.id.Pgm_State),
                                (String) radioButon.getTag(R.id.Switch_Name),
                                (String) radioButon.getTag(R.id.Icon_Number),
                                (int) radioButon.getTag(R.id.Output_Type)
                        );
                        // Enabled on the first selection and never disabled again.
                        Button btn = findViewById(R.id.add_button);
                        if (!btn.isEnabled())
                            btn.setEnabled(true);
                    } else {
                        radio.setChecked(false);
                    }
                }
            }catch (Exception e){
                // Exceptions with a null message, such as a typical unboxing NullPointerException,
                // are dropped without a toast.
                if(e.getMessage() != null)
                    Toast.makeText(getApplicationContext(), "Klaida: "+e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    };
    /**
     * Reads back the choice that saveWidgetConfig stored for this widget; apply() updates the
     * in-memory preferences at once, so the values are visible here even before the disk write
     * finishes.
     */
    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context context = SwitchWidgetConfigureActivity.this;
            SharedPreferences prefs = context.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget", Context.MODE_PRIVATE);
            int widgetSwitchID = prefs.getInt("w"+widgetId, 0);
            int widgetSwitchOutType = prefs.getInt("w"+widgetId+"_t", 0);
            // An id of 0 means no choice is stored; confirmation is skipped, but the widget is
            // still updated and accepted.
            if(widgetSwitchID != 0){
                SharedPreferences.Editor editor;
                // The file name must match saveWidgetConfig. For example, PGM 12 (type 1) is
                // stored in "lt.lanlelin.protegus_opensee.SwitchWidget.12.1", and switch 12 (type 0)
                // in "lt.lanlelin.protegus_opensee.SwitchWidget.12".
                if(widgetSwitchOutType == 0) {
                    editor = getSharedPreferences(
                            "lt.lanlelin.protegus_opensee.SwitchWidget." + widgetSwitchID,
                            Context.MODE_PRIVATE
                    ).edit();
                }else{
                    editor = getSharedPreferences(
                            "lt.lanlelin.protegus_opensee.SwitchWidget." + widgetSwitchID +"."+ widgetSwitchOutType,
                            Context.MODE_PRIVATE
                    ).edit();
                }
                // Marking the output confirmed makes later configuration screens hide it from
                // their lists.
                editor.putBoolean("widget_confirmed", true);
                editor.apply();
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Draws the widget with the stored choice before the host gets the result.
            SwitchWidget.updateWidget(context, appWidgetManager, widgetId);
            Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // RESULT_OK with EXTRA_APPWIDGET_ID replaces the RESULT_CANCELED set in onCreate, so
            // the host keeps the widget.
            SwitchWidgetConfigureActivity.this.setResult(RESULT_OK, intent);
            SwitchWidgetConfigureActivity.this.finish();
        }
    };
    /**
     * Runs from the failure label; it restores the loading state and sends a fresh list request.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            findViewById(R.id.failureLab).setVisibility(View.GONE);
            findViewById(R.id.loadingMessage).setVisibility(View.VISIBLE);
            LinearLayout loginContainer = findViewById(R.id.loginContainer);
            loginContainer.setVisibility(View.GONE);
            // An answer without a readable list has unregistered the receiver and dropped the
            // timer, so the receiver listens again and the timer runs if it is still there.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(switchListReceiver);
            LocalBroadcastManager.getInstance(activity).registerReceiver(switchListReceiver,
                    new IntentFilter("lt.protegus_opensee.SWITCH_LIST"));
            if (antifreezeTimer != null)
                antifreezeTimer.start();
            log("ANTIFREEZE: pradedamas pakartotinis laukimas");
            // Replaces the old intent so that a later timeout stops this latest request.
            serviceIntent = new Intent(getApplicationContext(), IntentServiceGetSwitchList.class);
            serviceIntent.setAction("get");
            getApplicationContext().startService(serviceIntent);
        }
    };
    /**
     * Opens MainActivity in a new task and closes this screen; the result stays RESULT_CANCELED,
     * so the host drops the widget.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
            launchIntent.setAction("open");
            // Add this flag to start new Task for your activity
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplicationContext().startActivity(launchIntent);
            finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if they press the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.switch_widget_configure);

        activity = this;

        IntentFilter switchListFilter = new IntentFilter("lt.protegus_opensee.SWITCH_LIST");
        switchListReceiver = new SwitchListReceiver();
        // Registered before the service starts, so an early answer always finds a listener.
        LocalBroadcastManager.getInstance(this).registerReceiver(switchListReceiver, switchListFilter);

        Button addWidgetBtn = findViewById(R.id.add_button);
        addWidgetBtn.setOnClickListener(addClickListener);
        // Disabled until a row is clicked, so the add button cannot confirm without a choice.
        addWidgetBtn.setEnabled(false);
        addWidgetBtn.setText(AppPreferences.getInstance().getStoredString("mobileapp.buttons.addWidget"));

        ((TextView)findViewById(R.id.loadingMessage)).setText(AppPreferences.getInstance().getStoredString("mobileapp.statuses.loadingSwitches"));
        ((TextView)findViewById(R.id.widgetConfigHeader)).setText(AppPreferences.getInstance().getStoredString("mobileapp.titles.switchWidgetConfigurationHeader"));

        TextView failureLab = findViewById(R.id.failureLab);
        // The failure label doubles as the retry button.
        failureLab.setOnClickListener(retryClickListener);
        failureLab.setText(AppPreferences.getInstance().getStoredString("mobileapp.errors.switchListFailed"));

        Button loginBtn = findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(loginClickListener);
        loginBtn.setText(AppPreferences.getInstance().getStoredString("mobileapp.buttons.logIn"));

        ((TextView)findViewById(R.id.mustLoginLab)).setText(AppPreferences.getInstance().getStoredString("mobileapp.errors.notLoggedIn"));

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Falls back to INVALID_APPWIDGET_ID when the extra is absent.
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID
            );
        }

        // If they gave us an intent without the widget id, just bail.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // The canceled result is already set, so the host discards the widget.
            finish();
            return;
        }

        // No request or timer is started here, so the loading label stays until the user leaves
        // the screen.
        if(ApiClient.getApiService() == null) {
            log("Request service is NULL");
            return;
        }
        // Antifreeze timer
        antifreezeTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                // The receiver stays registered after a timeout, so a late answer still fills the
                // list and hides the failure label.
                if(listReceived == false && serviceIntent != null){
                    getApplicationContext().stopService(serviceIntent);
                    findViewById(R.id.failureLab).setVisibility(View.VISIBLE);
                    findViewById(R.id.loadingMessage).setVisibility(View.GONE);
                    LinearLayout loginContainer = findViewById(R.id.loginContainer);
                    loginContainer.setVisibility(View.GONE);
                }
                log("ANTIFREEZE: praejo 10 sekundziu be atsakymo.");
            }
        };

        // Started before the service so the wait covers the whole request.
        antifreezeTimer.start();
        log("ANTIFREEZE: pradedamas laukimas");
        serviceIntent = new Intent(getApplicationContext(), IntentServiceGetSwitchList.class);
        serviceIntent.setAction("get");
        getApplicationContext().startService(serviceIntent);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // LocalBroadcastManager ignores a receiver that is no longer registered, so this also
        // works after the receiver has removed itself.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(switchListReceiver);
    }

    /**
     * Converts density-independent pixels to pixels and truncates, e.g. 50 dp at density 1.5 gives
     * 75 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
    // Store the selected output for this widget in the SharedPreferences
    private void saveWidgetConfig(
            int switchId,
            int pgmId,
            boolean pgmState,
            String switchName,
            String iconNumber,
            int outputType){
        // Index file: maps this widget to its output id and type, e.g. widget 57 picking PGM 12
        // stores w57=12 and w57_t=1.
        SharedPreferences.Editor widgetIdsEditor = getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget", Context.MODE_PRIVATE).edit();
        widgetIdsEditor.putInt("w"+widgetId, switchId);
        widgetIdsEditor.putInt("w"+widgetId +"_t", outputType);
        widgetIdsEditor.apply();

        SharedPreferences.Editor prefs;
        // Per-output file, named the same way as in addClickListener; it is keyed by output and
        // not by widget, so every widget showing the same output would share it.
        if(outputType == 0) {
            prefs = getSharedPreferences(
                    "lt.lanlelin.protegus_opensee.SwitchWidget." + switchId,
                    Context.MODE_PRIVATE
            ).edit();
        }else{
            prefs = getSharedPreferences(
                    "lt.lanlelin.protegus_opensee.SwitchWidget." + switchId + "." + outputType,
                    Context.MODE_PRIVATE
            ).edit();
        }
        prefs.putInt("switch_id", switchId);
        prefs.putInt("pgm_id", pgmId);
        prefs.putBoolean("pgm_state", pgmState);
        prefs.putString("switch_name", switchName);
        prefs.putString("icon_number", iconNumber);

        // An unconfirmed choice, e.g. from a widget whose setup was cancelled, does not hide the
        // output from later lists.
        prefs.putBoolean("widget_confirmed", false);
        prefs.apply();
    }
    /**
     * Handles the list answer: it checks the action, stops the timer, reads the existing widgets'
     * choices and builds the rows.
     */
    private class SwitchListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action == null)
                return;
            // The filter already limits the action, so this check only guards direct deliveries.
            if(!action.contentEquals("lt.protegus_opensee.SWITCH_LIST"))
                return;

            // Only the first answer is handled; later ones are ignored until the retry label
            // registers again.
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(switchListReceiver);
            listReceived = true;
            if(antifreezeTimer != null){
                log("ANTIFREEZE: Nutrauktas");
                antifreezeTimer.cancel();
                antifreezeTimer = null;
            }
            log("Broadcast received.");

            try {
                LinearLayout layout = activity.findViewById(R.id.contentLayout);

                // Remove loading label
                TextView loadingMessage = findViewById(R.id.loadingMessage);
                loadingMessage.setVisibility(View.GONE);
                findViewById(R.id.failureLab).setVisibility(View.GONE);

                LinearLayout loginContainer = findViewById(R.id.loginContainer);
                // A not-logged-in answer shows only the login prompt and builds no rows.
                if (intent.getBooleanExtra("error_not_logged_in", false)) {
                    loginContainer.setVisibility(View.VISIBLE);
                    return;
                }
                else {
                    loginContainer.setVisibility(View.GONE);
                }
                // Parse the response to JSON array
                JSONArray switchListArray = new JSONArray(intent.getStringExtra("list"));


                int elemSize = dpToPx(50);
                int stdMargin = dpToPx(10);
                int leftMargin = dpToPx(10);
                int iconPadding = dpToPx(5);
                int borderWidth = dpToPx(1);

                int shownElemCount = 0;

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                // Covers every placed SwitchWidget; the loop variable below shadows the widgetId
                // field.
                int[] allWidgetIds = appWidgetManager.getAppWidgetIds(
                        new ComponentName(getApplicationContext(), SwitchWidget.class));

                ArrayList<Integer> swichWidgetSwitchIDs = new ArrayList<>();
                ArrayList<Integer> swichWidgetPgmIDs = new ArrayList<>();

                SharedPreferences swPrefs = getApplicationContext().getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget", Context.MODE_PRIVATE);
                for (int widgetId :
                        allWidgetIds) {
                    // Missing index keys read as 0, and such widgets are skipped by the id check
                    // below. For example, w40=7 and w40_t=0 with ".7" holding widget_confirmed
                    // true adds 7 to the taken switches.
                    Integer tempSwitchId = swPrefs.getInt("w"+widgetId, 0);
                    int tempOutputType = swPrefs.getInt("w"+widgetId + "_t", 0);
                    SharedPreferences prefs;
                    if(tempOutputType == 0) {
                        prefs = getSharedPreferences(
                                "lt.lanlelin.protegus_opensee.SwitchWidget." + tempSwitchId,
                                Context.MODE_PRIVATE
                        );
                    }else{
                        prefs = getSharedPreferences(
                                "lt.lanlelin.protegus_opensee.SwitchWidget." + tempSwitchId + "." + tempOutputType,
                                Context.MODE_PRIVATE
                        );
                    }
                    // An output counts as taken when widget_confirmed is absent or true, the file
                    // is non-empty and the id is non-zero. Types other than 0 and 1 are ignored.
                    boolean confirmationStored = prefs.contains("widget_confirmed");
                    boolean widgetIsConfirmed = prefs.getBoolean("widget_confirmed", false);

                    Map<String,?> keys = prefs.getAll();
                    boolean isConfigured = keys.size() > 0;

                    if(tempOutputType == 0 &&
                            tempSwitchId != 0 &&
                            (!confirmationStored || widgetIsConfirmed) &&
                            isConfigured)
                    {
                        swichWidgetSwitchIDs.add(tempSwitchId);
                    }else if(tempOutputType == 1 &&
                            tempSwitchId != 0 &&
                            (!confirmationStored || widgetIsConfirmed) &&
                            isConfigured)
                    {
                        swichWidgetPgmIDs.add(tempSwitchId);
                    }
                }
                // Fill layout with switch elements
                for (int i = 0; i < switchListArray.length(); i++){
                    JSONObject jsonObject = switchListArray.getJSONObject(i);
                    // Only an output_type of exactly "pgm" makes a program; any other value or a
                    // missing key is treated as a switch.
                    boolean isProgram = jsonObject.has("output_type") && !jsonObject.getString("output_type").contentEquals("switch") && jsonObject.getString("output_type").contentEquals("pgm");
                    int pgmId = 0;
                    int switchId = 0;
                    // Switches are keyed by switch_id and programs by pgm_id. After this block
                    // switchId holds the chosen id for both, e.g.
                    // {"output_type":"pgm","pgm_id":12} gives 12 with type 1, and an id of 0 is
                    // skipped.
                    if(!isProgram){
                        switchId = jsonObject.getInt("switch_id");
                        if(swichWidgetSwitchIDs.contains(switchId)){
                            continue;
                        }
                    }
                    if(isProgram){
                        pgmId = jsonObject.getInt("pgm_id");
                        if(swichWidgetPgmIDs.contains(pgmId)){
                            continue;
                        }
                    }
                    if(isProgram)
                        switchId = pgmId;
                    if(switchId == 0)
                        continue;
                    int outputType = isProgram ? 1 : 0;

                    // Counts the rows actually shown, after taken outputs and zero ids are
                    // skipped.
                    shownElemCount++;
                    // Only is_on equal to 1 counts as on; any other number is off.
                    boolean isOn = jsonObject.getInt("is_on") == 1;
                    String iconNum = jsonObject.getString("icon_number");
                    // Create and add elements to the layout
                    LinearLayout switchElement = new LinearLayout(activity);
                    switchElement.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams switchElemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    switchElemParams.setMargins(0, stdMargin, 0, 0);
                    switchElement.setLayoutParams(switchElemParams);
                    // Every clickable view in the row gets the same id and type tags, so a click
                    // anywhere selects this output.
                    switchElement.setTag(R.id.Output_ID, switchId);
                    switchElement.setTag(R.id.Output_Type, outputType);
                    switchElement.setOnClickListener(switchClickListener);

                    GradientDrawable border = new GradientDrawable();
                    border.setColor(0xFFFFFFFF); //white background
                    border.setStroke(borderWidth, 0xFF000000); //black border with full opacity
                    // setBackground exists only from API 16, so older versions use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        switchElement.setBackgroundDrawable(border);
                    } else {
                        switchElement.setBackground(border);
                    }

                    RadioButton radioButton = new RadioButton(activity);
                    radioButton.setTag(R.id.Output_ID, switchId);
                    radioButton.setTag(R.id.Output_Type, outputType);
                    radioButton.setOnClickListener(switchClickListener);
                    switchElement.addView(radioButton);
                    radioButton.setGravity(Gravity.CENTER_VERTICAL);
                    LinearLayout.LayoutParams radioParams = new LinearLayout.LayoutParams(elemSize, elemSize);
                    radioButton.setLayoutParams(radioParams);
                    // Only the radio button is kept, because it alone receives the data tags that
                    // the click listener saves.
                    radioButtons.add(radioButton);

                    Boolean iconSet = false;
                    ImageView icon = new ImageView(activity);
                    // Icon and setImageIcon need API 23. The file is looked up at
                    // files/switch_icons/<icon_number>/on or off/icon.png.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        File iconFolder = new File(getApplicationContext().getFilesDir() + "/switch_icons/" + iconNum);
                        File targetIcon;
                        if (iconFolder.exists() && iconFolder.isDirectory()) {
                            targetIcon = new File(iconFolder.getPath() + (isOn ? "/on" : "/off") + "/icon.png");
                            if (targetIcon.exists()) {
                                Bitmap iconBitmap = BitmapFactory.decodeFile(targetIcon.getPath());
                                if (iconBitmap != null) {
                                    icon.setImageIcon(Icon.createWithBitmap(iconBitmap));
                                    iconSet = true;
                                }
                            }
                        }
                    }
                    // Falls back to the built-in on or off image when the file is missing, cannot
                    // be decoded or the API is older.
                    if(!iconSet){
                        if(isOn){
                            icon.setImageResource(R.drawable.icon_pgm_on);
                        }else{
                            icon.setImageResource(R.drawable.icon_pgm_off);
                        }
                    }
                    icon.setOnClickListener(switchClickListener);
                    icon.setTag(R.id.Output_ID, switchId);
                    icon.setTag(R.id.Output_Type, outputType);
                    ViewGroup.LayoutParams iconParams = new ViewGroup.LayoutParams(elemSize, elemSize);
                    icon.setPadding(0, iconPadding, 0, iconPadding);
                    icon.setLayoutParams(iconParams);
                    switchElement.addView(icon);

                    LinearLayout textContainer = new LinearLayout(activity);
                    textContainer.setOnClickListener(switchClickListener);
                    textContainer.setTag(R.id.Output_ID, switchId);
                    textContainer.setTag(R.id.Output_Type, outputType);
                    textContainer.setOrientation(LinearLayout.VERTICAL);
                    LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    containerParams.setMargins(leftMargin, 0, 0, 0);
                    textContainer.setLayoutParams(containerParams);

                    TextView systemNameText = new TextView(activity);
                    systemNameText.setText(jsonObject.getString("system_name"));
                    systemNameText.setTag(R.id.Output_ID, switchId);
                    systemNameText.setTag(R.id.Output_Type, outputType);
                    systemNameText.setOnClickListener(switchClickListener);
                    systemNameText.setTypeface(null, Typeface.BOLD);
                    systemNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    textContainer.addView(systemNameText);

                    TextView elementNameText = new TextView(activity);
                    elementNameText.setText(jsonObject.getString("item_name"));
                    elementNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                    elementNameText.setTag(R.id.Output_ID, switchId);
                    elementNameText.setTag(R.id.Output_Type, outputType);
                    elementNameText.setOnClickListener(switchClickListener);
                    textContainer.addView(elementNameText);

                    switchElement.addView(textContainer);
                    layout.addView(switchElement);

                    // Add data to elements
                    radioButton.setTag(R.id.Pgm_ID, jsonObject.getInt("pgm_id"));
                    radioButton.setTag(R.id.Pgm_State, isOn);
                    radioButton.setTag(R.id.Switch_Name, jsonObject.getString("item_name"));
                    radioButton.setTag(R.id.Icon_Number, iconNum);
                }

                // The hidden loading label is reused to say that no outputs are available.
                if(shownElemCount == 0){
                    loadingMessage.setText(AppPreferences.getInstance().getStoredString("mobileapp.statuses.noSwitchesFound"));
                    loadingMessage.setVisibility(View.VISIBLE);
                }

            }catch (Exception e){
                // No readable list came: the retry label asks again.
                findViewById(R.id.failureLab).setVisibility(View.VISIBLE);
                if(e.getMessage() != null)
                    log("ERROR: "+e.getMessage());
            }
        }
    }



    /**
     * Receives the status and error text from the timer, retry and receiver paths; the body does
     * nothing with it.
     */
    private void log(String message){
    }
}
