/*
 * Hosts the app's web view and bridges it to native Android features. Page script calls the
 * methods of the inner WebJsBridge, and the fragment answers through bridge.callJs on window.*Jsi
 * handlers. Besides page loading, back button, keyboard resizing, downloads, date and time
 * picking, QR scanning and Google sign-in, it drives a wifi module set-up: scan after a chain of
 * permission checks, switch the phone to the module's network, write the home network credentials
 * over a TCP socket, then return home and ping until online. connectStep, the retry counters and
 * the SSID fields are shared by the UI thread, the worker threads and WifiConnectTask, whose
 * onPostExecute picks the next step from connectStep; connectToDevice must run first because it
 * resets that state.
 */
package lt.lanlelin.protegus_opensee.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaActionSound;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lt.lanlelin.protegus_opensee.AppContext;
import lt.lanlelin.protegus_opensee.AppPreferences;
import lt.lanlelin.protegus_opensee.DeviceSetup;
import lt.lanlelin.protegus_opensee.R;
import lt.lanlelin.protegus_opensee.activities.MainActivity;
import lt.lanlelin.protegus_opensee.barcode.BarcodeCaptureActivity;
import lt.lanlelin.protegus_opensee.response.ConnectionConfig;
import lt.lanlelin.protegus_opensee.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus_opensee.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus_opensee.services.IntentServiceGetTranslation;
import lt.lanlelin.protegus_opensee.services.IntentServiceSetId;
import lt.lanlelin.protegus_opensee.util.NetworkUtils;
import lt.lanlelin.protegus_opensee.web.AppWebViewClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main fragment of the application that holds web view and navigation logic.
 */
public class MainActivityFragment extends Fragment implements AppWebViewClient.PageListener {
    /**
     * Used only inside wifiStateReceiver, to register a one-shot wifi network callback and to bind
     * or clear the process default network.
     */
    private ConnectivityManager connectivityManager;
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout errorLayout;
    private TextView errorText;

    /**
     * Created in onViewCreated, so it is null until the view exists; onPause, onResume, onDestroy
     * and notifyKeyboardEvent check for null first. Every call into page JavaScript goes through
     * its callJs.
     */
    private AppWebViewClient bridge;
    /**
     * Back action the page registers through setBackButtonUrl: a "#func:" call spec, the word
     * "close", or a URL to load. onPageFinished resets it to null, so each page must register its
     * own, and handleBackButton(false) does nothing while it is null.
     */
    private String backUrl = null;
    /**
     * True until the first onPageFinished, which then starts session services and the switch icon
     * download once; later pages take the branch that waits for a token to appear.
     */
    private boolean firstLoad = true;
    /**
     * Last URL a load started with, never about:blank; the error layout's reload button loads it
     * again.
     */
    private String currentUrl;
    /**
     * Flaged indicates that device exit procedure is in progress
     */
    private boolean exitPending = false;
    /**
     * Time of the first "close" back press; together with exitPending it forms the double-press
     * window checked in handleBackButton.
     */
    private Date lastBackPress = null;

    /**
     * Cleared on the UI thread just before showQr launches the barcode scanner.
     */
    boolean qrScanPending;
    /**
     * Whether the global layout listener last saw the keyboard open, so the web view is resized
     * and the page told only when this changes, not on every layout pass.
     */
    boolean keyboardOpen = false;

    /**
     * Set in onCreate; WebJsBridge methods use it to reach the fragment's view and fields and to
     * post work to the UI thread.
     */
    private MainActivityFragment self;

    /**
     * WifiManager used for scanning and connecting to wifi networks.
     * */
    WifiManager wifiManager = null;

    /**
     *  Last wifi scan results.
     */
    List<ScanResult> scanResults = null;

    // Used for wifi tasks
    private String homeSsid = "";
    /**
     * Set with deviceSsid and homeSsid by connectToDevice; startDeviceConnection writes it to the
     * module together with homeSsid.
     */
    private String devicePassword = "";
    /**
     * SSID of the module's own network, without quotes; isConnectedToSsid, removeDeviceNetwork and
     * WifiConnectTask compare against it.
     */
    private String deviceSsid = "";
    private PrintWriter socketWriter; // for socket out stream
    private BufferedReader socketReader; // for socket in stream
    private java.net.Socket socket; // socket item
    Thread saveThread; // Thread to save wifi settings
    Thread statusThread; // Thread to poll module connection status
    /**
     * -1 before any set-up; 0 while switching to the module's network; 2 while returning to the
     * original or home network; 3 once home and checking the module is online; 4 while returning
     * after repeated failure. WifiConnectTask.onPostExecute, onDeviceConnection and
     * wifiStateReceiver branch on it; their step 1 branches start status polling.
     */
    private int connectStep = -1; // Connect steps
    /**
     * Status polls made so far; startStatusPolling loops until it reaches 10 and never resets it,
     * only connectToDevice does. WifiConnectTask reads it to choose between polling again and
     * going home.
     */
    private int statusPollCount = 0;
    /**
     * Non-null while the location-off dialog is showing; checkLocationServices builds a dialog
     * only when this is null, so repeated scan failures show a single one. Every button and the
     * cancel path set it back to null.
     */
    private AlertDialog.Builder locationDialog = null;
    /**
     * Retry counters for startDeviceConnection. Each allows three retries: the failure that finds
     * a counter already at 3 reports an error instead of retrying. connectToDevice resets them.
     */
    int tcpFailures = 0;
    int ackFailures = 0;
    int writeFailures = 0;
    /**
     * Counts the 5 s waits in onDeviceConnection at step 3; at 12 the lost connection is reported.
     * Reset at the start of each startDeviceConnection thread.
     */
    int lostPollCount = 0;
    /**
     * Attempts made by startDeviceConnection to move onto the module's network; at 5 it gives up
     * and returns home at step 4.
     */
    int ssidSwitchCount = 0;
    /**
     * Network the phone was on when connectToDevice ran, without quotes, or empty when unknown;
     * the return after status polling or onDeviceConnection prefers it over homeSsid.
     */
    String originalSsid = "";
    /**
     * Twelve characters taken from the module's "MAC:" reply; sent to the page with the sOKmac_
     * result and again by checkDeviceOnline.
     */
    String moduleMac = "";
    /**
     * Set when status polling failed, so that reaching the home network at step 2 makes
     * wifiStateReceiver run an online check at step 3 instead of reporting finished.
     */
    boolean retryAfterSwitch = false;

    /**
     * Baseline measured in onPageFinished as root height minus the visible frame bottom with the
     * page freshly laid out; the layout listener adds it back when sizing the web view for an open
     * keyboard.
     */
    private int keypadHeight = 0; // The height that keypad occupies in pixels

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MainActivityFragment(){
        super();
    }

    /**
     * Called when QR scan result is accepted in the web app.
     */
    private void handleQrAccepted() {
    }

    /**
     * Started once per session start from onPageFinished, with the activity or application
     * context; skipped only if getContextSafe yields null.
     */
    private void initDeviceHelper(){
        Context context = getContextSafe();
        if (context == null){
            return;
        }
        DeviceSetup deviceSetup = new DeviceSetup(context);
        deviceSetup.start();
    }

    /**
     * Checks if phone is already connected to certain SSID network
     * @param ssid : string - device SSID
     * @return True if this SSID is already connected
     */
    private boolean isConnectedToSsid(String ssid){
        // wifiManager stays null until startWifiScan succeeds, so before any discovery this always
        // answers false.
        if (wifiManager == null) return false;
        else {
            try {
                WifiInfo winfo = wifiManager.getConnectionInfo();
                // Android reports a readable SSID wrapped in double quotes, hence the wrapping:
                // "Home" matches "\"Home\"". A null connection info throws here and lands in the
                // catch, answering false.
                if (winfo.getSSID().contentEquals("\"" + ssid + "\"")){
                    return true;
                }
                else {
                    log("Šiuo metu prisijungta prie " + winfo.getSSID());
                    return false;
                }
            } catch (Exception e){
                log("Klaida bandant aiškintis prie kurio wifi prisijungta. " + e.getMessage());
                return false;
            }
        }
    }

    /**
     *  Generates JSON string with results from WiFi scans.
     * */
    private String buildScanResultsJson(){
        // Returns "ERR" before any scan list exists, an empty string for an empty list, otherwise
        // a JSON array of objects holding ssid and level.
        if (wifiManager == null || scanResults == null){
            return "ERR";
        }
        else if (scanResults.size() > 0){
            JSONArray jarray = new JSONArray();
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult result = scanResults.get(i);
                // Networks above 5000 MHz are left out, e.g. 5180 is skipped and 2412 kept; on API
                // 23+ a center frequency above 5000 also excludes an entry.
                if (
                        (result.frequency > 5000)
                    ||  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && result.centerFreq0 > 5000)) {
                    continue;
                }
                JSONObject wifi = new JSONObject();
                try {
                    wifi.put("ssid", result.SSID);
                    // Maps the RSSI in dBm to a bar level from 0 to 4.
                    int lvlValue = WifiManager.calculateSignalLevel(result.level, 5);
                    wifi.put("level", lvlValue);
                    jarray.put(wifi);
                } catch (Exception e) {
                }
            }
            return jarray.toString();
        }
        return "";
    }

    /**
     *  Receives wifi scan results broadcast.
     * */
    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Before API 23 the broadcast has no updated flag, so it always counts as success
            // there.
            boolean success = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // This extra is only available since api 23
                success = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false);
                log("API >= 23. Extra results updated? " + ((success)? "Taip":"Ne"));
            }
            // We should not take success value into consideration if api < 23
            if (success) {
                onScanResultsAvailable();
            } else {
                onScanFailed();
            }
        }
    };

    /**
     *  Called when scan was unsuccessful.
     * */
    private void onScanFailed(){
        // A failed scan leads only to the location services check, which shows a dialog when
        // location is off; no new scan is started.
        log("Vykdoma procedura po nesekmingo skenavimo");
        checkLocationServices();
    }

    /**
     *  Called when WiFi scan procedure is complete and networks were found.
     * */
    private void onScanResultsAvailable(){
        log("Wifi skenavimas pavyko. Kazkas grizo is wifimanager.");
        // Stores the list that getCurrentListOfWifiNetworks later serialises through
        // buildScanResultsJson; each successful scan broadcast replaces it.
        scanResults = wifiManager.getScanResults();
        log("Rasta " + scanResults.size() + " wifi tinklu");

        // The array built here, with the frequency fields, goes only to log; an empty list gets
        // the same location check as a failed scan.
        if (scanResults.size() > 0){
            JSONArray jarray = new JSONArray();
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult result = scanResults.get(i);
                JSONObject wifi = new JSONObject();
                try {
                    wifi.put("ssid", result.SSID);
                    int lvlValue = WifiManager.calculateSignalLevel(result.level, 5);
                    wifi.put("level", lvlValue);
                    wifi.put("Hz", result.frequency);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        wifi.put("Hz0", result.centerFreq0);
                    }
                    jarray.put(wifi);
                } catch (Exception e) {
                }
            }
            log(jarray.toString());
        }
        else {
            // No networks found
            checkLocationServices();
        }
    }

    /**
     * Lookup table indexed by a 4-bit value from 0 to 15.
     */
    static private final char[] HEX_CHARS =
            "0123456789abcdef".toCharArray();

    /**
     * Converts byte array to a lowercase hex string.
     * @param ba - Byte array
     * @return Bytes as hex string
     */
    private String toHexString(byte[] ba){
        // Two characters per byte: {0x4A, (byte)0xFF} becomes "4aff", and an empty array gives an
        // empty string.
        char[] chars = new char[ba.length * 2];
        for (int i = 0; i < ba.length; i++){
            // Masking before the shift keeps the index within 0..15 for negative bytes: (byte)0xFF
            // & 0xF0 is 240, shifted right by 4 gives 15, the character f.
            chars[i * 2] = HEX_CHARS[(ba[i] & 0xF0) >>> 4];
            chars[i * 2 + 1] = HEX_CHARS[(ba[i] & 0x0F)];
        }
        return new String(chars);
    }

    /**
     * Checks if a gcm token is stored. Sends it if there is one,
     * otherwise starts gcm registration.
     */
    private void checkGcmToken(){
        log("Check GCM token");
        AppPreferences prefs = AppPreferences.getInstance();
        String token = prefs.getDeviceRegistrationId();
        // A stored registration id means registration already happened, so only the send is
        // queued; otherwise the same service is enqueued with the register action, and nothing
        // happens without a context.
        if (!token.equals("")){
            sendGcmToken();
            return;
        }
        // No token received from gcm yet.
        Context context = getContextSafe();
        if (context == null) {
            log("Ner konteksto kai bandoma inicijuoti GCM token registracija.");
            return;
        }
        // IntentServiceGCMRegistration.
        Intent intent = new Intent(context, IntentServiceGCMRegistration.class);
        intent.setAction("action_register_to_gcm_and_send_token");
        IntentServiceGCMRegistration.enqueueRegistration(intent, context);
    }


    /**
     * Function to check if mobile data is enabled
     * @return boolean mobile data enabled or not
     */
    private boolean isMobileDataEnabled() {
        // Calls the hidden getMobileDataEnabled through reflection, and on API 26+ ORs in
        // TelephonyManager.isDataEnabled. Any exception is logged and skips the rest of the block,
        // so the answer stays false unless the reflected call already returned true.
        boolean mobileDataEnabled = false; // Assume disabled
        ConnectivityManager cm = (ConnectivityManager) getContextSafe().getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            mobileDataEnabled = (Boolean) method.invoke(cm);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                TelephonyManager telephonyManager = (TelephonyManager) getContextSafe().getSystemService(Context.TELEPHONY_SERVICE);
                mobileDataEnabled |= telephonyManager.isDataEnabled();
            }
        } catch (Exception e) {
            log(e.getMessage());
        }
        return mobileDataEnabled;
    }

    /**
     * Logs that the qr code scanner is being cleared.
     */
    private void clearQrScanner(){
        log("*** Clearing qr code scanner");
    }

    /**
     * Opens a TCP socket connection to the module.
     * */
    private boolean connectTcpToModule(){
        // Blocking, and called only from the status and save worker threads. Any earlier socket,
        // reader and writer are closed first; false means the connect or the stream setup failed,
        // and the caller counts that as a TCP failure.
        log("Jungiames prie modulio per TCP...");
        if (socket != null) {
            try {
                socketWriter.close();
                socketReader.close();
                socket.close();
            } catch (Exception e) {
                log("TCP_CONNECT: " + e.getMessage());
            }
            // Give a moment for android's socket to close completly
            // in order to reuse same port 80.
            try {
                Thread.sleep(1000);
            } catch (Exception e){}
        }
        // Connect procedure begins..
        try {
            // Host and port come from stored preferences; a non-numeric port makes parseInt throw,
            // which is reported like a failed connect.
            socket = new java.net.Socket(
                    AppPreferences.getInstance().getStoredString("wifi_module_host"),
                    Integer.parseInt(AppPreferences.getInstance().getStoredString("wifi_module_port")));
            // Reads wait at most 15 s; a silent module then makes readLine throw, which the
            // callers treat as a failed acknowledgement or a failed status poll.
            socket.setSoTimeout(15000);
        } catch (Exception e) {
            log("Nepavyko prisijungt per TCP: " + e.getMessage());
            return false;
        }

        // We have now connection to device socket
        log("Sekmingai prisijungta prie modulio.");
        // Automatically flush buffers on each call.
        try {
            // The true flag makes every println flush, so each request reaches the module before
            // the matching readLine starts waiting.
            socketWriter = new PrintWriter(
                new BufferedWriter(
                    new OutputStreamWriter(
                        socket.getOutputStream())), true);
            // Start reading from socket
            socketReader = new BufferedReader(
                new InputStreamReader(socket.getInputStream() ));
        } catch (Exception e){
            log("Nepavyko susitvarkyti su out ir in buferiais.");
            return false;
        }

        return true;
    }

    /**
     *  Tries to connect to an open wifi network with the given SSID.
     *  The network is added to configured networks if it is missing.
     * @param ssid SSID of the network, without quotes
     */
    private boolean connectToWifi(String ssid){

        // Returns false only without a WifiManager or when configuration throws or is refused;
        // true means the switch was requested and a WifiConnectTask now waits for it, its outcome
        // handled by connectStep.
        if (wifiManager == null) return false;

        // Pirmiausia reikia surasti tinkla su tokiu SSID
        List<WifiConfiguration> configuredNetworks = null;
        try {
            configuredNetworks = wifiManager.getConfiguredNetworks();
            boolean found = false;
            int netId = 0;
            // Check if network config already exists
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (existingConfig.SSID == null){
                    continue;
                }
                // Configured SSIDs are quoted like connection info, so the bare ssid is wrapped
                // before comparing.
                if (existingConfig.SSID.equals("\"" + ssid + "\"")) {
                    netId = existingConfig.networkId;
                    found = true;
                    break;
                }
            }

            if (!found){
                // Pridedam wifi
                WifiConfiguration config = new WifiConfiguration();
                config.SSID = "\"" + ssid + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                // Ranks the new open-network entry above every saved one: saved priorities 3 and 7
                // give 8.
                config.priority = maxNetworkPriority(wifiManager) + 1;
                if (wifiManager.addNetwork(config) == -1) {
                    // Android refused the network, so it can't be found on a second look either.
                    return false;
                }
                // The second pass finds the entry just added and enables it, so only that pass
                // starts a WifiConnectTask.
                return connectToWifi(ssid);
            }
            else{
                // The true argument disables the other configured networks, so the phone moves to
                // this one.
                wifiManager.enableNetwork(netId, true);
                log("Tinklas rastas, bandoma prisijungt prie jo wifi: " + ssid);
            }
        } catch (Exception e){
            return false;
        }

        // A new task per switch; it holds the fragment only weakly and reads connectStep when it
        // finishes.
        WifiConnectTask task = new WifiConnectTask(this);
        task.execute("");

        return true;
    }

    /**
     *  Looks for configured network of the device and
     *  removes it.
     */
    private void removeDeviceNetwork(){
        // Removes only the first configured entry whose SSID matches deviceSsid; any exception
        // ends the method without a report. Called before the return home at step 2.
        if (wifiManager == null) return;
        String this_ssid = "";
        log("Pradedama procedura pamiršti įrenginio wifi tinklui.");
        List<WifiConfiguration> configuredNetworks = null;
        try {
            configuredNetworks = wifiManager.getConfiguredNetworks();
            // Check if network config already exists
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (existingConfig.SSID == null)
                    continue;
                this_ssid = existingConfig.SSID;
                // Check if ssid is the deviceSSID
                if (this_ssid.equals("\"" + deviceSsid + "\"")) {
                    wifiManager.removeNetwork(existingConfig.networkId);
                    log("Pašalinta sėkmingai.");
                    break;
                }
            }
        } catch (Exception e){
            return;
        }
    }

    private void checkAccessNetworkStatePermission() {
        // Last link of the permission chain started by startWifiDiscovery: fine location, then
        // change wifi state, then network state. Each link requests a missing permission and
        // stops; the public on...Result methods resume at the following link once the request is
        // answered.
        log("Tikrinamas leidimas ACCESS_NETWORK_STATE");
        if (ContextCompat.checkSelfPermission(
                getContextSafe(),
                Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            log("Leidimo nera - prasoma");
            ActivityCompat.requestPermissions(
                    self.getActivity(),
                    new String[]{
                            Manifest.permission.ACCESS_NETWORK_STATE
                    },
                    105);
        } else {
            log("Leidimas yra.");
            startWifiScan();
        }
    }

    /**
     * Shows a dateTime picker
     * @param pickDate boolean date picker needed
     * @param pickTime boolean time picker needed
     */
    private void showDateTimePicker(boolean pickDate, boolean pickTime){
        // Date dialogs open on today, time dialogs on 00:00 in the device's 12 or 24 hour format.
        // The choice goes to window.timeJsi.onSetTime as five values tagged "n", like the numeric
        // arguments elsewhere: year, month, day, hour, minute, with unpicked parts sent as 0.
        Calendar currentDate = Calendar.getInstance();
        int year = currentDate.get(Calendar.YEAR);
        int month = currentDate.get(Calendar.MONTH);
        int day = currentDate.get(Calendar.DATE);

        if (pickDate){
            new DatePickerDialog(getContextSafe(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker,
                      final int pickedYear, final int pickedMonth, final int pickedDay) {
                        // DatePicker months are 0-based, so March arrives as 2 and is sent as
                        // "n3".
                        log("Date is now set to " + pickedYear + "-" + (pickedMonth + 1) + "-" + pickedDay);
                        if (pickTime){
                            // Time picker is also needed.
                            new TimePickerDialog(getContextSafe(),
                                new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(TimePicker timePicker,
                                                          int hourOfDay, int minute) {
                                        log("Time is now set to " + hourOfDay + ":" + minute);
                                        String year = Integer.toString(pickedYear);
                                        String month = Integer.toString(pickedMonth + 1);
                                        String day = Integer.toString(pickedDay);
                                        String hour = Integer.toString(hourOfDay);
                                        String minutes = Integer.toString(minute);
                                        // Sent only once both dialogs are confirmed; dismissing
                                        // the time dialog sends nothing for the date already
                                        // picked.
                                        bridge.callJs(webView,
                                                "window.timeJsi.onSetTime",
                                                new String[]{
                                                        "n" + year,
                                                        "n" + month,
                                                        "n" + day,
                                                        "n" + hour,
                                                        "n" + minutes
                                                }
                                        );
                                    }
                                },0, 0, DateFormat.is24HourFormat(getContextSafe())
                            ).show();
                        }
                        else {
                            // Date only: hour and minute are sent as "0".
                            String year = Integer.toString(pickedYear);
                            String month = Integer.toString(pickedMonth + 1);
                            String day = Integer.toString(pickedDay);
                            String hour = "0";
                            String minutes = "0";
                            bridge.callJs(webView,
                                    "window.timeJsi.onSetTime",
                                    new String[]{
                                            "n" + year,
                                            "n" + month,
                                            "n" + day,
                                            "n" + hour,
                                            "n" + minutes
                                    }
                            );
                        }
                    }
                },year,month, day).show();
        }
        else if (pickTime){
            // Time only: year, month and day are sent as "0".
            new TimePickerDialog(getContextSafe(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker,
                                          int hourOfDay, int minute) {
                        log("Time is now set to " + hourOfDay + ":" + minute);
                        String year = "0";
                        String month = "0";
                        String day = "0";
                        String hour = Integer.toString(hourOfDay);

                        String minutes = Integer.toString(minute);
                        bridge.callJs(webView,
                                "window.timeJsi.onSetTime",
                                new String[]{
                                        "n" + year,
                                        "n" + month,
                                        "n" + day,
                                        "n" + hour,
                                        "n" + minutes
                                }
                        );
                    }
                },0, 0, DateFormat.is24HourFormat(getContextSafe())
            ).show();
        }
    }


    /**
     *  Fetch list of all switch icon information from web server
     * */
    private void fetchSwitchIcons(){
        // Queues the icon download on a background service; skipped without a context.
        Context context = getContextSafe();
        if (context == null){
            return;
        }
        Intent it = new Intent(context, IntentServiceGetSwitchIcons.class);
        IntentServiceGetSwitchIcons.enqueueSwitchIconsDownload(it, context);
    }


    /**
     * Looks for configured networks and returns highest value of their priority.
     * @param wman - WifiManager
     * @return Max priority value of networks
     */
    private int maxNetworkPriority(WifiManager wman){
        // Returns 0 when the list is empty or no network has a positive priority.
        List<WifiConfiguration> networks = wman.getConfiguredNetworks();
        int max = 0;
        for (WifiConfiguration net : networks) {
            if (net.priority > max){
                max = net.priority;
            }
        }
        return max;
    }

    /**
     *  Start translation update procedure.
     * */
    private void fetchTranslation(){
        // Queues the translation download on its service; returns early without a context.
        Context context = getContextSafe();
        if (context == null){
            log("Nera galimybes gauti vertimu, kadangi kontekstas nerastas.");
            return;
        }

        Intent it = new Intent(context, IntentServiceGetTranslation.class);
        IntentServiceGetTranslation.start(it, context);
    }

    public void onChangeWifiPermissionResult() {
        // Resumes the permission chain after the change wifi state request; when still denied it
        // shows a message and stops there.
        if (ContextCompat.checkSelfPermission(getContextSafe(),
                Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            log("Leidimas CHANGE_WIFI_STATE nebuvo suteiktas.");
            new AlertDialog.Builder(getContext()).setMessage("wifi change is bad").show();
        } else {
            log("Leidimas CHANGE_WIFI_STATE buvo suteiktas sekmingai.");
            checkAccessNetworkStatePermission();
        }
    }

    private void checkChangeWifiPermission() {
        // Second link of the chain; request code 104 is passed along with the request for the
        // result to come back.
        log("Tikrinamas leidimas CHANGE_WIFI_STATE");
        if (ContextCompat.checkSelfPermission(
                getContextSafe(),
                Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
            log("Leidimo nera - prasoma");
            ActivityCompat.requestPermissions(
                    self.getActivity(),
                    new String[]{
                            Manifest.permission.CHANGE_WIFI_STATE
                    },
                    104);
        } else {
            log("Leidimas yra.");
            checkAccessNetworkStatePermission();
        }
    }

    public void onNetworkStatePermissionResult(){
        // Resumes after the network state request; when granted the scan starts directly.
        if (ContextCompat.checkSelfPermission(getContextSafe(),
                Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            log("Leidimas ACCESS_NETWORK_STATE nebuvo suteiktas.");
            new AlertDialog.Builder(getContext()).setMessage("access network state is bad").show();
        } else {
            log("Leidimas ACCESS_NETWORK_STATE buvo suteiktas sekmingai.");
            startWifiScan();
        }
    }

    /** Polls the module for its wifi and server connection status,
     * then returns the phone to its previous wifi network.
     */
    private void startStatusPolling(){
        // Runs on its own thread because it blocks on socket reads and sleeps. statusPollCount is
        // not reset here, so a restarted polling thread continues the earlier count.
        statusThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // These flags are not reset between polls, so wifi=1 in one reply and protegus=1
                // in a later one together end the loop.
                boolean wifiConnected = false;
                boolean responseOk = false;
                // Poll up to 10 times, every 5 seconds
                while(statusPollCount < 10){
                    log("2 STATUS i:" + statusPollCount);
                    // Leaving the module's network ends polling at once and goes straight to the
                    // online pings, skipping the result report and the return home below.
                    if (!isConnectedToSsid(deviceSsid)){
                        log("2 WIFI ne ten prisijunges.");
                        checkDeviceOnline();
                        return;
                    }
                    // Jei prisijunges. Uzmezgam tcp rysi
                    if (connectTcpToModule()){
                        try {
                            log("2 Siunciam status uzklausa");
                            // Plain-text request of CR-separated lines: a POST line, then
                            // return-status=1; the reply is the single line read next.
                            socketWriter.println("POST\r\nreturn-status=1\r");
                            log("2 Laukiam status atsakymo");
                            String result = socketReader.readLine();
                            log("2 Gavom status atsakyma " + result);
                            // "Status:wifi=1,protegus=1" splits into two items that set both
                            // flags; "Status:" alone yields one empty item, which is skipped.
                            if (result != null && result.startsWith("Status:")){
                                String sub = result.substring("Status:".length());
                                String[] statusItems = sub.split(",");

                                for(String item:statusItems){
                                    if (item.contentEquals("")){
                                        // When no extra parameters found.
                                        continue;
                                    }
                                    if (item.contentEquals("wifi=1")){
                                        // Connected to wifi router.
                                        wifiConnected = true;
                                    }
                                    else if (item.contentEquals("protegus=1")){
                                        // Connected to protegus server
                                        responseOk = true;
                                    }
                                }
                            }
                            if (wifiConnected && responseOk){
                                // Everything is ok.
                                break;
                            }
                        } catch (Exception e) {
                            log("2 Kazkas nepavyko " + e.getMessage());
                        }
                        try {
                            // Only a successful connect waits 5 s before the next poll; after a
                            // failed connect the loop goes on with only the second that
                            // connectTcpToModule pauses when an old socket exists.
                            Thread.sleep(5000);
                        } catch (Exception e) {}
                    }
                    statusPollCount++;
                } // while loop ends here.

                // Reports sOKconnected or the missing link; wifi is checked first, so with neither
                // flag set sERRconnected_wifi is sent.
                if (wifiConnected && responseOk){
                    retryAfterSwitch = false;

                    log("2 STATUS: Viskas OK");
                    bridge.callJs(
                        webView,
                        "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sOKconnected"});
                } else {
                    if (!wifiConnected){
                        log("2 STATUS: Neprisijungta prie wifi");
                        bridge.callJs(
                            webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                                new String[]{"sERRconnected_wifi"});
                    }
                    else {
                        log("2 STATUS: Neprisijungta prie protegus");
                        bridge.callJs(
                            webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                                new String[]{"sERRconnected_protegus"});
                    }
                }

                log("2 Dabar jau galima grizt i savo tinkla");

                // Step 2 tells WifiConnectTask that the coming switch is the return home; the
                // module's network entry is removed first.
                connectStep = 2;
                removeDeviceNetwork();
                if(!originalSsid.isEmpty()) {
                    connectToWifi(originalSsid);
                }
                else {
                    connectToWifi(homeSsid);
                }
            } // run ends here

        });
        statusThread.start();
    }

    public void onFineLocationPermissionResult() {
        // Resumes after the fine location request and continues with the change wifi state check;
        // when denied it shows a message and stops.
        if (ContextCompat.checkSelfPermission(getContextSafe(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            log("Leidimas ACCESS_FINE_LOCATION nebuvo suteiktas.");
            new AlertDialog.Builder(getContext()).setMessage("fine location is bad").show();
        } else {
            log("Leidimas ACCESS_FINE_LOCATION buvo suteiktas sekmingai.");
            checkChangeWifiPermission();
        }
    }

    private void checkFineLocationPermission(){
        // First link of the chain, entered from startWifiDiscovery on the UI thread since it may
        // show the permission dialog.
        log("Tikrinamas leidimas ACCESS_FINE_LOCATION");
        if (ContextCompat.checkSelfPermission(
                getContextSafe(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            log("Leidimo nera - prasoma.");
            ActivityCompat.requestPermissions(
                self.getActivity(),
                new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
                },
                103);
        }
        else {
            log("Leidimas yra.");
            checkChangeWifiPermission();
        }
    }

    /**
     * Start wifi scanner properly and set listener for receiving wifi rysiai.
     * */
    private void startWifiScan(){

        // Checks all three permissions again because it is reached from more than one point of the
        // chain; each missing one shows a message and stops.
        log("Pradedama WiFi startavimo procedura.");
        if (ContextCompat.checkSelfPermission(getContextSafe(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            log("Ner leidimo ACCESS_FINE_LOCATION");
            new AlertDialog.Builder(getContext()).setMessage("fine location is bad").show();
            return;
        }

        if (ContextCompat.checkSelfPermission(getContextSafe(),
                Manifest.permission.CHANGE_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            log("Ner leidimo CHANGE_WIFI_STATE");
            new AlertDialog.Builder(getContext()).setMessage("wifi state is bad").show();
            return;
        }

        if (ContextCompat.checkSelfPermission(getContextSafe(),
                Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            log("Ner leidimo ACCESS_NETWORK_STATE");
            new AlertDialog.Builder(getContext()).setMessage("access network is bad").show();
            return;
        }
        log("Gaunamas WifiManager");
        // Get wifi service
        wifiManager = (WifiManager) getContextSafe()
            .getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // The wifi service is fetched from the application context, and a null service ends
        // discovery with a message.
        if (wifiManager == null){
            log("WifiManager nerastas. NULL");
            new AlertDialog.Builder(getContext()).setMessage("wifi manager is null").show();
            return;
        }

        log("OK");
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        // Registered on the application context; stopWifiScan unregisters from the same context,
        // so both must use it.
        getContextSafe().getApplicationContext().registerReceiver(wifiReceiver, filter);

        log("Pradedamas skenavimas.");
        // false means the request was refused and is handled like a failed scan; on true the
        // result arrives later through wifiReceiver.
        boolean success = wifiManager.startScan();
        log("Skenavimo paleidimas sekmingas? " + ((success)? "Taip":"Ne"));
        if (!success) {
            // scan failure handling
            onScanFailed();
        }
    }

    private void stopWifiScan(){
        // Stop any previous wifi spawned scans.
        try {
            // Unregistering a receiver that was never registered throws, so the empty catch covers
            // calls before any scan, e.g. from onDestroy.
            log("Stabdomas wifi funkcionalas.");
            getContextSafe().getApplicationContext().unregisterReceiver(wifiReceiver);
        }
        catch(Exception e){}
    }

    void checkLocationServices(){
        // API 19+ reads the location mode, where a missing setting counts as off; earlier versions
        // treat an empty list of allowed providers as off.
        int locationMode = 0;
        boolean locationOff;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            try {
                locationMode = Settings.Secure.getInt(
                    getContextSafe().getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                locationMode = Settings.Secure.LOCATION_MODE_OFF;
            }
            locationOff = (locationMode == Settings.Secure.LOCATION_MODE_OFF);
            log("API >= 19. Location mode: " + ((locationOff)? "Isjungta":"Ijungta"));
        } else {
            String locationProviders = Settings.Secure.getString(
                getContextSafe().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            locationOff = TextUtils.isEmpty(locationProviders);
            log("API < 19. Location provider allowed: " + ((locationOff)? "Isjungta":"Ijungta"));
        }

        if (locationOff){
            log("Taigi seknavimas nepavyko, nes neijungtas location services.");
            // Display location dialog
            if (locationDialog == null) {
                log("Rodom vartotojui pranesima apie tai.");
                // Title, message and button texts come from stored translations; the positive
                // button opens the system location settings.
                locationDialog = new AlertDialog.Builder(getContextSafe())
                .setTitle(AppPreferences
                    .getInstance()
                    .getStoredString("mobileapp.titles.locationServiceOffTitle"))
                .setMessage(AppPreferences
                    .getInstance()
                    .getStoredString("mobileapp.titles.locationServiceOffText"))
                .setPositiveButton(AppPreferences
                    .getInstance()
                    .getStoredString("mobileapp.buttons.ok"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        // Cleared on every way out of the dialog so the next failure can show it
                        // again.
                        locationDialog = null;
                        Intent sIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getContextSafe().startActivity(sIntent);
                    }
                })
                .setNegativeButton(AppPreferences
                    .getInstance()
                    .getStoredString("mobileapp.buttons.cancel"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        locationDialog = null;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        locationDialog = null;
                    }
                });
                locationDialog.show();
            }
        }
    }


    /**
     * Pings for up to 2 minutes until internet connection is established,
     * then sends the module MAC to the Angular part.
     */
    public void checkDeviceOnline(){
        // Blocks for up to 120 rounds, each a ping plus 1 s, so it runs only on worker threads or
        // network callbacks, never the UI thread. Any exception, including interruption of the
        // sleep, ends the loop early.
        boolean online = false;
        // Try ping for 2 minutes.
        for(int ping = 0; ping < 120; ping++){
            if (online){
                // if online break
                break;
            }
            try {
                online = pingInternet();
                log("Online? " + ((online)? "YES":"NO"));
                // Pause some time
                Thread.sleep(1000);
            } catch (Exception e){
                break;
            }
        }

        log("Siunciam uzklausa IS_CONNECTED. Android -> Angular");
        // The module MAC is sent whatever the ping outcome, as a string argument tagged "s".
        bridge.callJs(
            webView,
                "window.wifiJsi.onCheckDeviceOnline",
            // String defines if this string is clear or not
            new String[]{"s" + moduleMac});
    }

    /**
     * Runs the ping_command setting (by default a ping of 8.8.8.8) to see if device really is
     * connected to the internet.
     * @return True if device is connected to internet
     */
    public boolean pingInternet(){
        // Exit status 0 counts as online; failing to start or to wait on the command answers
        // false. waitFor blocks until the command ends, so each round of checkDeviceOnline lasts
        // as long as the command plus its sleep.
        Runtime runtime = Runtime.getRuntime();
        try
        {
            Process ping = runtime.exec(AppPreferences.getInstance().getStoredString("ping_command"));
            int ping_result = ping.waitFor();
            // Closes the process's streams.
            ping.destroy();
            return (ping_result == 0);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the instance keeps fields such as connectStep, the socket and the counters
        // across configuration changes, while worker threads still refer to this object.
        super.onCreate(savedInstanceState);
        NetworkUtils.debugLog(false, "MainActivityFragment", "onCreate");

        self = this;
        this.setRetainInstance(true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        NetworkUtils.debugLog(false, "MainActivityFragment", "onCreateView");
        // The keyboard starts hidden and pans instead of resizing; the web view height is then set
        // by the layout listener below.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
        );

        View view = inflater.inflate(R.layout.fragment_main, container, false);
        bindViews(view);
        final View mainView = view.findViewById(R.id.mainFragment);
        ViewTreeObserver observer = mainView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass: r.bottom is the bottom of the visible area, so root
                // height minus it is the height covered by the keyboard or system bars.
                Rect r = new Rect();
                mainView.getWindowVisibleDisplayFrame(r);
                int screenHeight = mainView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;
                int closed_height = MainActivityFragment.this.keypadHeight;
                // height_to_set equals r.bottom; the open height adds back the baseline
                // keypadHeight field measured in onPageFinished.
                int height_to_set = screenHeight - keypadHeight;
                Log.d("MainActivityFragment", "keypadHeight = " + keypadHeight +
                        " screen " + screenHeight + " closed " + closed_height +
                        " sum " +  (height_to_set+MainActivityFragment.this.keypadHeight));


                // Example: root 2000 px and baseline 100; the keyboard shows with r.bottom 1200,
                // covered 800 exceeds 300, so the web view becomes 1300 high and the page is told;
                // once covered falls to 300 or less the height returns to 2000.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    if (!keyboardOpen) {
                        keyboardOpen = true;
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        webView.getWidth(), height_to_set + MainActivityFragment.this.keypadHeight);
                        webView.setLayoutParams(params);
                        notifyKeyboardEvent(true);
                    }
                } else {
                    if (keyboardOpen) {
                        keyboardOpen = false;
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        webView.getWidth(), screenHeight);
                        webView.setLayoutParams(params);
                        notifyKeyboardEvent(false);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 and 101 are the sign-in request codes handleGoogleSignIn tells apart; 106 is the
        // code launchBarcodeScanner passes.
        if (requestCode == 100
            || requestCode == 101
        ) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignIn(task, requestCode);
        }
        else if(requestCode == 106){
            if(resultCode == CommonStatusCodes.SUCCESS){
                if(data != null){
                    // The scanned text is read from the "Barcode" extra, shown as a toast, a
                    // shutter sound plays on API 16+, and the value goes to
                    // window.qrJsi.onQrCodeScanned as a string tagged "s" on the web view's
                    // thread.
                    final Barcode barcode = data.getParcelableExtra("Barcode");
                    ((MainActivity) getActivity()).showToast(barcode.displayValue, Gravity.TOP);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        MediaActionSound sound = new MediaActionSound();
                        sound.play(MediaActionSound.SHUTTER_CLICK);
                    }
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            bridge.callJs(
                                webView,
                                "window.qrJsi.onQrCodeScanned",
                                new String[]{"s" + barcode.displayValue}
                            );
                        }
                    });
                }  else ((MainActivity) getActivity()).showToast("No QR data", Gravity.TOP);
            } else ((MainActivity) getActivity()).showToast("QR Failure", Gravity.TOP);
        }
    }

    private void launchBarcodeScanner(){
        // The result returns to onActivityResult under request code 106.
        Intent intent = new Intent(getContextSafe(), BarcodeCaptureActivity.class);
        startActivityForResult(intent, 106);
    }

    private void handleGoogleSignIn(Task<GoogleSignInAccount> completedTask, int login_type) {
        // getResult throws ApiException for a failed sign-in, which loads the default page. Code
        // 100 sends the id token and server auth code to the web app's check/google path; code 101
        // passes both to window.loginJsi.onGoogleCheck.
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            String authCode = account.getServerAuthCode();
            if (login_type == 100){
                String path = "check/google?id_token=" +
                    account.getIdToken() + "&ac=" + authCode;
                loadPath(path, true);
            }
            else if (login_type == 101){
                // Call onGoogleCheck
                bridge.callJs(
                    webView,
                "window.loginJsi.onGoogleCheck",
                new String[]{ "s" + account.getIdToken(), "s" + authCode });
            }
        } catch (ApiException e) {
            loadDefaultUrl();
        }
    }

    @Override
    public void onDestroy() {
        // Closes the bridge socket, stops scan broadcasts and closes the module socket, each step
        // guarded so a missing piece does not stop the others.
        super.onDestroy();
        if (bridge != null){
            bridge.disconnectSocket();
        }
        stopWifiScan();
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                log("TCP_CLOSE: " + e.getMessage());
            }
        }
    }

    @Override
    public void onPause() {
        // Tells the page the app is suspended; skipped before the bridge exists.
        super.onPause();
        if (bridge != null){
            bridge.callJs(webView,"window.phoneStateJsi.onSuspend", new String[]{});
        }
    }

    @Override
    public void onResume() {
        // Tells the page the app is back in the foreground; skipped before the bridge exists.
        super.onResume();
        if (bridge != null){
            bridge.callJs(webView,"window.phoneStateJsi.onResume", new String[]{});
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        NetworkUtils.debugLog(false, "MainActivityFragment", "onViewCreated");

        {
            // Wires the web view: the custom client with this fragment as page listener,
            // JavaScript and DOM storage on, a user agent built from a string resource with the
            // default agent and language, download handling, and the bridge object.
            bridge = new AppWebViewClient(getContext(), this);
            webView.setWebViewClient(bridge);
            webView.setWebChromeClient(new WebChromeClient());

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            settings.setUserAgentString(
                    getString(R.string.f_ma_user_agent,
                            webView.getSettings().getUserAgentString(),
                            Locale.getDefault().getLanguage()));
            webView.setDownloadListener(new DownloadListener() {
                // Shows the finished toast on the first download complete broadcast and
                // unregisters itself; onDownloadStart registers it again for each enqueued
                // download.
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        getContext().unregisterReceiver(this);
                        Toast.makeText(
                            getContext().getApplicationContext(),
                            AppPreferences
                                .getInstance()
                                .getStoredString("general.download.finished"),
                            Toast.LENGTH_SHORT).show();
                    }
                };
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // On API 23+ without storage permission the download is not started at all;
                    // only the permission is requested.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    getContext().getApplicationContext().checkSelfPermission(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED) {
                        // Ask for storage permission first
                        requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        // extract date name if there is one
                        String fileName = "";
                        // Name taken from the URL when possible: "...?date=123&n=0045" gives
                        // "123_45.pdf", with 0* dropping the leading zeros of n. Only when neither
                        // parameter matches is the name guessed from URL, content disposition and
                        // MIME type.
                        Pattern p = Pattern.compile("date=(\\d+)");
                        Matcher m = p.matcher(url);
                        if (m.find()) {
                            fileName += m.group(1) + "_";
                        }
                        // extract number of document
                        p = Pattern.compile("n=0*(\\d+)");
                        m = p.matcher(url);
                        if (m.find()) {
                            fileName += m.group(1) + ".pdf";
                        }

                        // Spaces are percent-encoded so Uri.parse and DownloadManager receive a
                        // valid URL.
                        url = url.replace(" ", "%20");
                        if (fileName.equals(""))
                            fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimetype);
                        // pass session cookies and user agent along
                        String cookies = CookieManager.getInstance().getCookie(url);
                        // Copies the web view's cookies and user agent so the download request
                        // runs in the same session as the page.
                        request.addRequestHeader("Cookie", cookies);
                        request.addRequestHeader("User-Agent", userAgent);

                        request.setDescription(AppPreferences
                                .getInstance()
                                .getStoredString("general.download.started"));
                        request.setTitle(fileName);
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // set destination to public downloads folder
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                                fileName);
                        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                        if (manager != null) {
                            // The receiver is registered only when DownloadManager exists, while
                            // the started toast shows either way.
                            getContext().registerReceiver (
                                    receiver,
                                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                            manager.enqueue(request);
                        }
                        Toast.makeText(getContext().getApplicationContext(),
                                AppPreferences
                                        .getInstance()
                                        .getStoredString("general.download.started"),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Page script reaches WebJsBridge as window.jsi.
            webView.addJavascriptInterface(new WebJsBridge(), "jsi");
        }
    }

    private void bindViews(View view) {
        // Looks up the views and sets the error text font from the condensed asset; the reload
        // button reloads currentUrl only when a network is available, otherwise it shows the
        // translated no-connection toast.
        webView = view.findViewById(R.id.web_view);
        progressBar = view.findViewById(R.id.progressbar);
        errorLayout = view.findViewById(R.id.error_layout);
        errorText = view.findViewById(R.id.error_tv);

        Typeface face = Typeface.createFromAsset(getActivity().getAssets(), "fonts/roboto-condensed.light.ttf");
        errorText.setTypeface(face);

        ImageButton errorReloadIb = view.findViewById(R.id.error_ib);
        errorReloadIb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable()) {
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                } else {
                    ((MainActivity) getActivity()).showToast(
                            AppPreferences
                                .getInstance()
                                .getStoredString("mobileapp.errors.noConnection"),
                            Gravity.TOP);
                }
            }
        });
    }

    private boolean hasAngularToken(){
        // True once the page stored a non-empty token through onNewToken.
        return ! AppPreferences
            .getInstance()
            .getStoredString("angular_token")
            .contentEquals("");
    }

    // Debug logging is disabled.
    private void log(String text){
    }

    /**
     *  Removes all double quotes from the string.
     * */
    static public String stripQuotes(String str){
        // "\"Home\"" becomes Home; null comes back as null.
        if (str == null) return str;
        return str.replace("\"", "");
    }

    @Override
    public void onPageFinished(final String url) {
        NetworkUtils.debugLog(false, "MainActivityFragment", "onFinished()");
        // Page finished: spinner hidden and back action reset, then the layout baseline is
        // measured and the session checks run.
        progressBar.setVisibility(View.GONE);
        backUrl = null;
        final String lower_url = url.toLowerCase(Locale.ENGLISH);
        Rect r = new Rect();
        webView.getWindowVisibleDisplayFrame(r);
        int screenHeight = webView.getRootView().getHeight();
        // Stored as the baseline the layout listener adds back; the web view itself is reset to
        // the full root height.
        int keypadHeight = screenHeight - r.bottom;
        this.keypadHeight = keypadHeight;
        Log.d("MainActivityFragment", "keypadHeightclosed = " + keypadHeight + " screen " + screenHeight);
        // set the webview size, account for keypad
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                webView.getWidth(), screenHeight);
        webView.setLayoutParams(params);

        // First page: session services start only with a stored token and a URL within the web
        // app; icons are fetched and the page-loaded flag set either way.
        if (firstLoad) {
            // only on first load
            if (hasAngularToken()
            && lower_url.contains("https://m.webapp.example/")
        ) {
                NetworkUtils.debugLog(false, "MainActivityFragment","still has session");
                AppContext.getInstance().setSessionActive(true);
                checkGcmToken();
                fetchTranslation();
                sendDeviceId();
                initDeviceHelper();
            }
            fetchSwitchIcons();
            AppContext.getInstance().setPageLoaded(true);
            firstLoad = false;
        } else {
            // Later pages start the services once when a token exists but no session is marked
            // active, e.g. after onNewToken stored one; setGcmTokenSent(false) makes the token go
            // out again for the new session.
            if(hasAngularToken() && !AppContext.getInstance().isSessionActive()){
                NetworkUtils.debugLog(false,"MainActivityFragment", "has session");
                AppContext.getInstance().setPageLoaded(true);
                AppContext.getInstance().setSessionActive(true);
                AppPreferences.getInstance().setGcmTokenSent(false);
                checkGcmToken();
                fetchTranslation();
                sendDeviceId();
                fetchSwitchIcons();
                initDeviceHelper();
            }
        }
    }

    @Override
    public void onPageStarted(final String url) {
        NetworkUtils.debugLog(false, "MainActivityFragment", "onStarted()");
        // Hides the error view; about:blank is not remembered, so reload keeps the last real page.
        // The QR scanner is cleared on every navigation.
        errorLayout.setVisibility(View.GONE);
        if (!url.equals("about:blank")) {
            currentUrl = url;
        }

        clearQrScanner();
    }

    /**
     * Sends device ID to server
     * */
    private void sendDeviceId(){
        // AppContext records whether the id was already sent; if so, nothing is queued.
        AppPreferences appPreferences = AppPreferences.getInstance();
        if(appPreferences != null){
            AppContext appContext = AppContext.getInstance();
            if (appContext.isDeviceIdSent()) {
                log("Irenginio ID jau issiustas, todel nieko nebus daroma.");
                return;
            }
        }
        Context context = getContextSafe();
        if (context != null) {
            Intent it = new Intent(context, IntentServiceSetId.class);
            IntentServiceSetId.start(context, it);
        }
    }

    /**
     * Starts sending the gcm token to the server
     */
    private void sendGcmToken(){
        // Queues only the send action; registration itself happens in checkGcmToken when no token
        // is stored.
        Context context = getContextSafe();
        if (context == null) return;
        Intent intent = new Intent(context, IntentServiceGCMRegistration.class);
        intent.setAction("action_send_token");
        IntentServiceGCMRegistration.enqueueRegistration(intent, context);
    }

    public void handleBackButton(boolean fromSystem) {
        // A system back press goes to the bridge; otherwise backUrl decides. Every outcome except
        // "close" resets exitPending, so an unrelated action breaks a pending double press.
        if (fromSystem){
            bridge.setupBackButton(webView);
        }
        else if (backUrl != null){
            // "#func:window.a.b;x,y" calls window.a.b with "x" and "y"; without ";" it is called
            // with no arguments. Arguments pass as written, with no type letter added here, unlike
            // other callJs calls.
            if (backUrl.startsWith("#func:")) {
                // f-ja
                exitPending = false;
                String[] functionParts = backUrl.split(";");
                if(functionParts.length == 0){
                    return;
                }
                String function = functionParts[0].substring("#func:".length());
                String[] parameters = new String[] {};
                // More than one ";" also leaves the argument list empty, since only exactly two
                // parts are used.
                if (functionParts.length == 2){
                    parameters = functionParts[1].split(",");
                }

                bridge.callJs(
                    webView,
                    function,
                    parameters
                );
            }
            else if (backUrl.contentEquals("close")){
                // exit

                Date date = Calendar.getInstance().getTime();
                long msAgo = 0;

                // msAgo stays 0 without an earlier press, but exitPending is then false as well,
                // so a first press never exits.
                if(lastBackPress != null){
                    msAgo = date.getTime() - lastBackPress.getTime();
                }

                // A second "close" within the back_timeout_milliseconds resource exits by
                // restarting MainActivity with CLEAR_TOP and an EXIT extra. With a resource of
                // 2000, presses 800 ms apart exit; 3000 ms apart show the toast again and restart
                // the window.
                if (exitPending
                && msAgo < getContext().getResources().getInteger(R.integer.back_timeout_milliseconds)){
                    // App exit procedure here
                    Intent it = new Intent(getActivity(), MainActivity.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    it.putExtra("EXIT", true);
                    startActivity(it);
                }
                else {
                    exitPending = true;
                    lastBackPress = date;
                    ((MainActivity) getActivity()).showToast(
                        AppPreferences
                            .getInstance()
                            .getStoredString("mobileapp.titles.clickToExit"),
                        Gravity.BOTTOM);
                }
            }
            else {
                exitPending = false;
                webView.loadUrl(backUrl);
            }
        }
    }

    /**
     * Function to load
     * default url
     */
    public void loadDefaultUrl() {
        // Loads the web app's home page with the app marker query parameter.
        NetworkUtils.debugLog(false, "MainActivityFragment", "loadDefaultUrl");
        String url = "https://m.webapp.example/?android_app=1";
        webView.loadUrl(url);
    }

    public void loadPath(String path, boolean absolute){
        NetworkUtils.debugLog(false, "MainActivityFragment", "Path " + path);
        // Absolute paths are appended to the web app base. Other paths are full URLs: one pointing
        // at another host is rebased first, then at most one route rename applies before loading.
        exitPending = false;
        if (absolute) {
            String url = "https://m.webapp.example/" + path;
            webView.loadUrl(url);
            NetworkUtils.debugLog(false, "MainActivityFragment", "new Url " + url);
        } else {
            // substituting urls
            if (!path.contains("https://m.webapp.example/")) {
                Pattern p = Pattern.compile("(.+\\/\\/.+?)\\/.*");
                Matcher m = p.matcher(path);
                if (m.find()) {
                    path = path.replace(m.group(1) + "/", "https://m.webapp.example/");
                }
            }
            // hacks
            if (path.contains("/activate")) {
                // Only the first matching rule applies, e.g. ".../register?k=1" becomes
                // ".../activation/complete?k=1".
                path = path.replace("/activate", "/activation/complete");
            } else if (path.contains("/register")) {
                path = path.replace("/register", "/activation/complete");
            } else if (path.contains("/password/reset/")) {
                path = path.replace("/password/reset/", "/reset/");
            }
            webView.loadUrl(path);
        }
    }

    /**
     * Page script calls these methods on a background thread, not the UI thread; those touching
     * views, dialogs or the web view post their work and return early when the fragment's view is
     * gone.
     */
    public class WebJsBridge{
        /** QR REIKALAI */
        @JavascriptInterface
        public void onBack(){
            // Back from the scanner page is treated as a close request.
            closeQrScanner();
        }

        @JavascriptInterface
        public void closeQrScanner(){
            // Without a view there is nothing to post to, so the request is dropped.
            if (self.getView() == null){
                log("**** self.getView() yra NULL");
                return;
            }
            self.getView().post(new Runnable() {
                @Override
                public void run() {
                    clearQrScanner();
                }
            });
        }

        @JavascriptInterface
        public void showQr(){
            // Posts to the web view after checking the fragment's view; the scan result comes back
            // through onActivityResult.
            log("*** showQr");
            if (self.getView() == null){
                log("**** self.getView() yra NULL");
                return;
            }
            webView.post(new Runnable() {
                @Override
                public void run() {
                    qrScanPending = false;
                    launchBarcodeScanner();
                }
            });
        }

        @JavascriptInterface
        public void onQrAccepted(){
            // Posts the acceptance hook to the UI thread; dropped when the view is gone.
            if (self.getView() == null){
                log("**** self.getView() yra NULL");
                return;
            }
            self.getView().post(new Runnable() {
                @Override
                public void run() {
                    handleQrAccepted();
                }
            });
        }

        @JavascriptInterface
        public String getNetworkStatus() {
            // Returns e.g. {"mobile_data":true}; a failure while building leaves an empty JSON
            // object.
            JSONObject networkStatus = new JSONObject();
            try {
                networkStatus.put("mobile_data", isMobileDataEnabled());
            } catch (Exception e){
                log(e.getMessage());
            }

            return networkStatus.toString();
        }

        /** WEB SOCKETS */
        @JavascriptInterface
        public void onSocketClose(){
            // Closes the bridge's socket at the page's request.
            bridge.disconnectSocket();
        }

        @JavascriptInterface
        public void onSocketParamsGot(String json)
                throws MalformedURLException, URISyntaxException {

            // Parses the page's JSON with Gson into ConnectionConfig and has the bridge connect
            // with it; malformed JSON throws back out of this call.
            bridge.onVisibilityChanged(true);
            Gson gson = new Gson();
            ConnectionConfig config = gson.fromJson(json, ConnectionConfig.class);
            bridge.connectSocket(webView, config);
        }

        @JavascriptInterface
        public void doGoogleLogin(){
            // Hands Google sign-in to the bridge with the "angular" marker.
            log("Activating google login.");
            bridge.startGoogleSignIn("angular");
        }

        @JavascriptInterface
        public void openExternalUrl(String uri){
            // Opens the URI with ACTION_VIEW only when some installed activity resolves it;
            // otherwise, or without a PackageManager, a translated toast is shown.
            Context appContext = getContextSafe();
            PackageManager pm = appContext.getPackageManager();
            if (pm == null){
                ((MainActivity) getActivity()).showToast(
                    AppPreferences
                        .getInstance()
                        .getStoredString("mobileapp.errors.noPackageManager"),
                    Gravity.TOP);
                return;
            }
            boolean hasBrowser = true;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));

            // check installed browsers on the device first
            hasBrowser = intent.resolveActivity(pm) != null;
            // no browsers installed detected
            if (!hasBrowser) {
                ((MainActivity) getActivity()).showToast(
                    AppPreferences
                        .getInstance()
                        .getStoredString("mobileapp.errors.noBrowserFound"),
                    Gravity.TOP);
                return;
            }
            // we have something that can open urls here
            startActivity(intent);
        }

        @JavascriptInterface
        public void startWifiDiscovery(){
            // Entry point of wifi discovery; the permission chain runs on the UI thread since it
            // may show dialogs.
            if (self.getView() == null){
                log("**** self.getView() yra NULL");
                return;
            }
            self.getView().post(new Runnable() {
                @Override
                public void run() {
                    log("Gauta uzklausa pradeti wifi skenavima.");
                    checkFineLocationPermission();
                }
            });
        }

        @JavascriptInterface
        public String getCurrentListOfWifiNetworks(){
            // Returns the previous scan's JSON at once, "ERR" before any scan, and starts a fresh
            // scan for the next call, so each call gets results one scan behind.
            if (self.getView() == null){
                log("**** self.getView() yra NULL");
                return "ERR";
            }

            String result = buildScanResultsJson();

            self.getView().post(new Runnable() {
                @Override
                public void run() {
                    log("Gauta uzklausa grazinti wifi rysiu sarasa. Pradedamas skenavimas...");
                    // Discovery has not started, so there is nothing to scan with.
                    if (wifiManager == null) return;
                    // A refused scan leads to the location check, as in startWifiScan.
                    boolean success = wifiManager.startScan();
                    log("Skenavimas startuotas sekmingai? " + ((success)? "Taip":"Ne"));
                    if (!success) {
                        onScanFailed();
                    }
                }
            });

            return result;
        }

        @JavascriptInterface
        public void connectToDevice(final String deviceSsid,
                                    final String homeSsid, final String devicePassword)
        {
            // Entry point of the module set-up, run on the UI thread: stores SSIDs and password,
            // sets step 0 and clears every counter, records the current network, then starts
            // startDeviceConnection.
            if (self.getView() == null){
                log("**** self.getView() yra NULL");
                return;
            }
            // Try make connection
            self.getView().post(new Runnable() {
                @Override
                public void run() {
                self.deviceSsid = deviceSsid;
                self.homeSsid = homeSsid;
                self.devicePassword = devicePassword;
                statusPollCount = 0;
                connectStep = 0;

                log("PATI PRADZIA jungimosi prie wifi modulio | 20200123");
                tcpFailures = 0;
                ackFailures = 0;
                writeFailures = 0;
                ssidSwitchCount = 0;
                originalSsid = "";
                moduleMac = "";

                // Remember the network the phone is on before switching
                if (wifiManager != null) {
                    try {
                        WifiInfo winfo = wifiManager.getConnectionInfo();
                        if (winfo != null) {
                            // Android gives the SSID in quotes; connectToWifi takes it without.
                            self.originalSsid = stripQuotes(winfo.getSSID());
                            // This is Android's placeholder when the SSID cannot be read, e.g.
                            // while not connected.
                            if (self.originalSsid.contentEquals("<unknown ssid>")) {
                                // Unknown: the set-up returns to the home network instead.
                                self.originalSsid = "";
                                log("0 Nežinomas tinklas.");
                            } else {
                                log("0 Wifi tinklas prieš vykdant operacijas. " + self.originalSsid);
                            }
                        }
                        else {
                            log("0 Nera prijungto wifi tinklo.");
                        }
                    } catch (Exception e) {}
                }

                startDeviceConnection();
                }
            });
        }

        /** TIME */
        @JavascriptInterface
        public void retrieveDateTime(final boolean pickDate, final boolean pickTime){
            // Posts the picker to the UI thread; dropped when the view is gone.
            if (self.getView() == null){
                log("**** self.getView() yra NULL");
                return;
            }
            self.getView().post(new Runnable() {
                @Override
                public void run() {
                    showDateTimePicker(pickDate, pickTime);
                }
            });
        }

        @JavascriptInterface
        public void setBackButtonUrl(String url){
            // Stores the action and applies it at once through handleBackButton(false) on the UI
            // thread.
            backUrl = url;
            webView.post(new Runnable() {
                @Override
                public void run() {
                    handleBackButton(false);
                }
            });
        }

        @JavascriptInterface
        public void setRunningMode(String val){
            // Stores the mode string under app_mode for other parts of the app to read.
            AppPreferences
                .getInstance()
                .putStoredString("app_mode", val);
        }

        @JavascriptInterface
        public void stopWifiDiscovery(){
            // Stops scan broadcasts on the UI thread; dropped when the view is gone.
            if (self.getView() == null){
                log("**** self.getView() yra NULL");
                return;
            }
            self.getView().post(new Runnable() {
                @Override
                public void run() {
                    stopWifiScan();
                }
            });
        }

        @JavascriptInterface
        public void onNewToken(String token){
            // Stored even when empty, so an empty value makes hasAngularToken false; only a
            // non-empty one sends the GCM token.
            AppPreferences
                .getInstance()
                .putStoredString("angular_token", token);
            if (!token.contentEquals("")){
                sendGcmToken();
            }
        }

        @JavascriptInterface
        public void onDeviceConnection(final boolean connected){
            // The page's answer whether the module is online; what follows depends on connectStep.
            if (self.getView() == null){
                log("**** self.getView() yra NULL");
                return;
            }
            self.getView().post(new Runnable() {
                @Override
                public void run() {
                    log("Gautas atsakymas apie modulio bukle Proteguse " + ((connected)?"ONLINE":"OFFLINE"));
                    // At step 1, offline switches back to the module's network; online reports
                    // success and returns home like the end of status polling.
                    if (!connected && connectStep == 1) {
                        // Not connected to server
                        connectToWifi(deviceSsid);
                    }
                    else if (connected && connectStep == 1) {
                        bridge.callJs(
                            webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sOKconnected"});
                        connectStep = 2;
                        removeDeviceNetwork();
                        if (!originalSsid.isEmpty()) {
                            connectToWifi(originalSsid);
                        } else {
                            connectToWifi(homeSsid);
                        }
                    }
                    else if (connectStep == 3){
                        // Turi jau but prisijungtas prie savu namu gerai
                        if (connected){
                            bridge.callJs(
                                    webView,
                                    "window.wifiJsi.onWiFiDeviceConnect",
                                    new String[]{"sOKconnected"});
                            bridge.callJs(
                                    webView,
                                    "window.wifiJsi.onWiFiDeviceConnect",
                                    new String[]{"sOKfinished"});
                        }
                        else {
                            // At step 3 offline: a new thread waits 5 s and checks again, up to 12
                            // times, about a minute plus ping time, before lost connection is
                            // reported.
                            if (lostPollCount >= 12) {
                                bridge.callJs(
                                        webView,
                                        "window.wifiJsi.onWiFiDeviceConnect",
                                        new String[]{"sERRlost_connection"});
                            }
                            else {
                                Thread lostPollThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        lostPollCount++;
                                        try {
                                            Thread.sleep(5000);
                                        } catch (Exception e) {}
                                        checkDeviceOnline();
                                    }
                                });
                                lostPollThread.start();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Called when vizualiai pakeiciamas keyboard state.
     * @param flag bool true jei opened, false jei closed.
     */
    void notifyKeyboardEvent(boolean flag){
        // Sends "btrue" or "bfalse"; skipped before the bridge exists.
        if(bridge != null){
            bridge.callJs(
                webView,
                "window.keyboardJsi.onKeyboardEvent",
                new String[]{((flag)? "btrue": "bfalse")}
            );
        }
    }


    /**
     * Returns context if this fragment is bound to an activity
     * otherwise return AppContext.
     * @return Current context of running activity or global app context
     */
    public Context getContextSafe(){
        // Activity first, then the fragment's context, then the application instance, so worker
        // threads still get a context after the fragment is detached.
        Context ctx = getActivity();
        if (ctx == null) ctx = getContext();
        if (ctx == null) ctx = AppContext.getInstance();
        return ctx;
    }

    /**
     * Starts a thread that connects to the module and writes
     * the home wifi settings to it.
     * */
    public void startDeviceConnection(){
        // Retries come from the worker thread, which has no looper to show the dialog on.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                checkLocationServices();
            }
        });
        // Worker thread. Off the module's network it requests a switch, and WifiConnectTask at
        // step 0 restarts this method on success. On it, it connects over TCP, writes the home
        // credentials, reads the MAC and returns home. Each failure either retries by calling this
        // method again, on a new thread, or reports and returns home.
        saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                log("1 SAVE");
                // Reset on every run, including retries.
                lostPollCount = 0;
                // Check if phones already connected
                // to wifiSSID
                if (!isConnectedToSsid(deviceSsid)){
                    log("1 Prisijungta ne prie to WIFI");
                    // Entries one to five each try a switch and raise the count to 5; the sixth
                    // entry off the module's network reports sERRdevice_connected and goes home at
                    // step 4.
                    if (ssidSwitchCount >= 5){
                        log("1 5 kartus bandem pasikeisti wifi tinkla, bet taip ir nepavyko.");
                        bridge.callJs(
                                webView,
                                "window.wifiJsi.onWiFiDeviceConnect",
                                new String[]{"sERRdevice_connected"});
                        log("1 Pradedam procedura jungtis prie savo wifi tinklo.");
                        connectStep = 4;
                        connectToWifi(homeSsid);
                    }
                    else {
                        ssidSwitchCount++;
                        log("1 Wifi tinklo keitimo bandymu kiekis " + ssidSwitchCount);
                        // Try connect to ssid
                        if (!connectToWifi(deviceSsid)) {
                            // Algorithm stops here, can't proceed
                            log("1 Ner galimybes jungtis prie WIFI");
                            bridge.callJs(
                                    webView,
                                    "window.wifiJsi.onWiFiDeviceConnect",
                                    new String[]{"sERRdevice_connected"});
                        }
                    }
                    // This return is outside the try below, so its finally does not switch
                    // networks here.
                    return;
                }

                // When true, the finally block switches the phone back to the home network.
                boolean returnHome = true;
                // Now connect through socket to device
                try {
                    // At most four connects: counts 0 to 2 retry, at 3 the error is reported and
                    // the finally returns home since returnHome is still true.
                    if (!connectTcpToModule()){
                        // Nepavyko prisijungt. Pabandom dar karta.
                        if (tcpFailures > 2){
                            // Too much fails
                            bridge.callJs(
                                    webView,
                                    "window.wifiJsi.onWiFiDeviceConnect",
                                    new String[]{"sERRdevice_connected"});
                            return;
                        }
                        tcpFailures++;
                        log("1 TCP jungimosi klaidu kiekis " + tcpFailures);
                        returnHome = false;
                        startDeviceConnection();
                        return;
                    }

                    try {
                        // UTF-8 bytes of the home SSID as hex, e.g. "ab" gives "6162", sent beside
                        // the plain name.
                        String hex = toHexString(homeSsid.getBytes("UTF-8"));
                        log("1 Rasom naujus nustatymus i moduli.");
                        // CR-separated fields: ssid-sw7i with the name, ssid-sw7ih with its hex,
                        // ssid-sw7p with the password, and return-mac=1 asking for the MAC in the
                        // reply.
                        socketWriter.println("POST\r\nssid-sw7i="
                        + homeSsid + "\rssid-sw7ih=" + hex + "\rssid-sw7p="
                        + devicePassword + "\rreturn-mac=1\r");
                    } catch (Exception e){
                        log("1 Klaida rasant nustatymus. " + e.getMessage());
                        if (writeFailures > 2){
                            bridge.callJs(
                                    webView,
                                    "window.wifiJsi.onWiFiDeviceConnect",
                                    new String[]{"sERRwifi_saving"});
                            return;
                        }
                        writeFailures++;
                        log("1 Rasymo klaidu kiekis " + writeFailures);
                        returnHome = false;
                        startDeviceConnection();
                        return;
                    }

                    log("1 Nustatymai irasyti. Laukiam atsakymo.");
                    try {
                        // One reply line; null means the module closed the stream, and a 15 s
                        // timeout throws into the catch below, both counted as ack failures.
                        String answer = socketReader.readLine();

                        if (answer == null){
                            log("1 Atsakymas null");
                            if (ackFailures > 2){
                                bridge.callJs(
                                    webView,
                                    "window.wifiJsi.onWiFiDeviceConnect",
                                    new String[]{"sERRwifi_saving"});
                                return;
                            }
                            ackFailures++;
                            log("1 Settings ack klaidu kiekis " + ackFailures);
                            returnHome = false;
                            startDeviceConnection();
                            return;
                        }
                        // A reply without "MAC:" is reported as a saving error with no retry; the
                        // finally then returns home.
                        if (!answer.startsWith("MAC:")){
                            log("1 Atsakyme nera MAC");
                            // Answer got but without mac
                            bridge.callJs(
                                    webView,
                                    "window.wifiJsi.onWiFiDeviceConnect",
                                    new String[]{"sERRwifi_saving"});
                            return;
                        }
                        // Characters 4 to 15: "MAC:001122AABBCC" gives "001122AABBCC". A shorter
                        // reply throws here and is counted as an ack failure by the catch.
                        moduleMac = answer.substring(4, 16);
                        log("1 Gautas MAC " + moduleMac);
                    } catch (Exception e) {
                        log("1 Klaida laukiant atsakymo. " + e.getMessage());
                        int responseWaitFailures = 0;
                        log("1 Atsakymo laukimo klaidu kiekis " + responseWaitFailures);
                        if (ackFailures > 2){
                            bridge.callJs(
                                webView,
                                "window.wifiJsi.onWiFiDeviceConnect",
                                new String[]{"sERRwifi_saving"});
                            return;
                        }
                        ackFailures++;
                        log("1 Settings ack klaidu kiekis " + ackFailures);
                        returnHome = false;
                        startDeviceConnection();
                        return;
                    }

                    // Send success + mac to ma
                    bridge.callJs(
                        webView,
                        "window.wifiJsi.onWiFiDeviceConnect",
                        new String[]{"sOKmac_" + moduleMac});
                    // Success switches home itself and clears returnHome so the finally does not
                    // switch again; step 2 means the next successful switch moves to step 3 and
                    // the online pings.
                    connectStep = 2;
                    returnHome = false;
                    log("1 Nustatymai OK, Pradedam procedura jungtis prie savo wifi tinklo.");
                    connectStep = 2;
                    connectToWifi(homeSsid);
                } finally {
                    // Reached on any return from the try with the flag still set, i.e. final
                    // errors and the reply without MAC; more than two ack failures mark the return
                    // as step 4, anything else as step 2.
                    if (returnHome) {
                        log("1 Pradedam procedura jungtis prie savo wifi tinklo.");
                        if (ackFailures > 2) {
                            connectStep = 4;
                        }
                        else {
                            connectStep = 2;
                        }
                        connectToWifi(homeSsid);
                    }
                } // End of finally
            } // End of disconnect Thread run
        });

        // Start thread
        saveThread.start();
    } // End of startDeviceConnection


    /**
     * Static, with only a weak reference, so a pending task does not keep the fragment alive. It
     * waits in the background for wifi, binds or clears the process network, and onPostExecute
     * acts on the result by step.
     */
    static private class WifiConnectTask
    extends AsyncTask<String, Void, String> {
        private WeakReference<MainActivityFragment> fragmentRef;

        WifiConnectTask(MainActivityFragment fragment){
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... strings) {
            MainActivityFragment fragment = fragmentRef.get();

            // A collected or removing fragment gives "ERR", which onPostExecute then ignores as
            // well.
            if (fragment == null || fragment.isRemoving()){
                return "ERR";
            }

            fragment.log("Laukiam...");
            ConnectivityManager connectManager = (ConnectivityManager)
            fragment.getContextSafe()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectManager == null)
                return "ERR";

            // Grazinam back prie numatyto procesu bindo
            if (fragment.connectStep != 2 && fragment.connectStep != 4){
                // Except when returning home at steps 2 and 4, any earlier process binding is
                // cleared before waiting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    fragment.log("bindProcessToNetwork NULL");
                    connectManager.bindProcessToNetwork(null);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    fragment.log("setProcessDefaultNetwork NULL");
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
            }

            boolean connected = false;
            Network activeNetwork = null;
            // Check every 500 ms: up to 180 times while not connected,
            // and only while fewer than 5 checks were made once connected.
            for (int i = 0; (!connected && i < 180) || (connected && i < 5); i++) {
                // Example: wifi first seen at i=2 keeps checking at 3 and 4 and stops at 5; first
                // seen at i=10 stops after that check. Not connected, it gives up after 180 checks
                // of 500 ms, 90 s.
                fragment.log("Laukiam WiFi: Counter " + i);
                // Get service again in order to refresh activeNetwork we are using
                ConnectivityManager currentManager = (ConnectivityManager)
                fragment.getContextSafe()
                    .getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

                // API 23+ accepts a wifi transport on the active network, else a match with the
                // module's SSID; older versions use the legacy wifi NetworkInfo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    activeNetwork = currentManager.getActiveNetwork();
                    NetworkCapabilities networkCapabilities = null;
                    if (activeNetwork != null){
                        networkCapabilities
                        = currentManager.getNetworkCapabilities(activeNetwork);
                        currentManager.getLinkProperties(activeNetwork);
                    }

                    if (networkCapabilities != null){
                        connected = networkCapabilities
                        .hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                        if (!connected){
                            // Patikrinam dar ir pagal ssid
                            connected = fragment.isConnectedToSsid(fragment.deviceSsid);
                            fragment.log("Laukiam WiFi: Prisijungta? " + ((connected)?"TAIP":"NE") + " : po wifi ssid patikrinimo" );
                        }
                        else {
                            fragment.log("Laukiam WiFi: Prisijungta? TAIP turim networkCapabilities? TAIP");
                        }
                    }
                    else {
                        fragment.log("Laukiam WiFi: Prisijungta? NE turim networkCapabilities? NE");
                        connected = false;
                    }
                }
                else {
                    NetworkInfo wifis = currentManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    NetworkInfo.DetailedState state = wifis.getDetailedState();
                    connected = wifis.isConnected();
                    fragment.log("Laukiam WiFi: Prisijungta? " + ((connected)?"TAIP":"NE") + " naudojom networkInfo " + state);
                }
                try { Thread.sleep(500); } catch (Exception e) {}
            }

            // Binds the whole process to the module's network so later sockets, such as
            // connectTcpToModule's, go over it; activeNetwork is the last one seen in the loop.
            if (connected && fragment.isConnectedToSsid(fragment.deviceSsid)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    fragment.log("bindProcessToNetwork " + fragment.deviceSsid);
                    boolean success = connectManager.bindProcessToNetwork(activeNetwork);
                    fragment.log("Pavyko bind? " + ((!success)? "Ne":"Taip"));
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    fragment.log("setProcessDefaultNetwork " + fragment.deviceSsid);
                    boolean success = ConnectivityManager.setProcessDefaultNetwork(activeNetwork);
                    fragment.log("Pavyko bind? " + ((!success)? "Ne":"Taip"));
                }
            }
            // Grazinam back prie numatyto procesu bindo
            // nes jau turesim prisijungt prie savo wifi tinklo!
            else if (fragment.connectStep == 2 || fragment.connectStep == 4){
                // Returning home, the binding is cleared so traffic follows the system default
                // network again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    fragment.log("bindProcessToNetwork NULL");
                    connectManager.bindProcessToNetwork(null);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    fragment.log("setProcessDefaultNetwork NULL");
                    ConnectivityManager.setProcessDefaultNetwork(null);
                }
            }

            // "OK" needs only a wifi connection, not the module's SSID.
            if (connected) {
                fragment.log("PRISIJUNGTA");
                return "OK";
            }
            else {
                fragment.log("Nepavyko prisijungti prie wifi.");
            }

            return "ERR";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread; a collected or removing fragment ends it.
            MainActivityFragment fragment = fragmentRef.get();
            if (fragment == null || fragment.isRemoving()){
                return;
            }
            if (result.contentEquals("OK")){
                // Step 0 success: reports the device connection and starts the credential
                // transfer.
                if (fragment.connectStep == 0){
                    fragment.bridge.callJs(
                            fragment.webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sOKdevice_connected"});
                    fragment.startDeviceConnection();
                }
                else if (fragment.connectStep == 1){
                    fragment.retryAfterSwitch = false;
                    // Step 1 success: clears the retry flag and polls the module status again.
                    fragment.startStatusPolling();
                }
                else if (fragment.connectStep == 2){
                    // Step 2 success means home is reached: moves to step 3, reports
                    // sOKcheck_device_80 and pings.
                    fragment.connectStep = 3; // Next step

                    fragment.bridge.callJs(
                            fragment.webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sOKcheck_device_80"});
                    // The pings take up to two minutes, so they run off the main thread.
                    final MainActivityFragment pinging = fragment;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            pinging.checkDeviceOnline();
                        }
                    }).start();
                }
                else if (fragment.connectStep == 4){
                    // Step 4 success reports a finished return after failure; no further step
                    // follows.
                    fragment.bridge.callJs(
                            fragment.webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sOKfinished_after_failure"});
                }
            }
            else if (result.contentEquals("ERR")){
                // Step 0 failure reports sERR and returns home at step 2.
                if (fragment.connectStep == 0){
                    fragment.bridge.callJs(
                            fragment.webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sERR"});
                    fragment.connectStep = 2;
                    fragment.connectToWifi(fragment.homeSsid);
                }
                else if (fragment.connectStep == 1){
                    fragment.log("GET_STATUS nepavyko.");
                    // Step 1 failure keeps polling until statusPollCount reaches 10, then returns
                    // home with retryAfterSwitch set.
                    fragment.retryAfterSwitch = true;
                    if (fragment.statusPollCount >= 10){
                        // Retry connection
                        fragment.connectStep = 2;
                        fragment.connectToWifi(fragment.homeSsid);
                    } else {
                        fragment.startStatusPolling();
                    }
                }
                // Reiskia nepavyko prisijungti ant saves wifi.
                else if (fragment.connectStep == 3){
                    // Step 3 failure means the home network was lost; step 2 failure means the
                    // return home did not succeed.
                    fragment.bridge.callJs(
                            fragment.webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sERRlost_connection"});
                }
                else if (fragment.connectStep == 2){
                    fragment.bridge.callJs(
                            fragment.webView,
                            "window.wifiJsi.onWiFiDeviceConnect",
                            new String[]{"sERRreturn"});
                }
            }
        }
    }

    /**
     * Receiver for wifi network state changes.
     * */
    private BroadcastReceiver wifiStateReceiver =
    new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles NETWORK_STATE_CHANGED broadcasts; on connect it registers a one-shot wifi
            // callback that applies per-step logic like WifiConnectTask.onPostExecute, choosing by
            // whether the reached network matches the SSID read when the broadcast arrived.
            if(intent.getAction() == null){
                log("WifiBroadcastReceiver : action yra null");
                return;
            }
            if(WifiManager
                    .NETWORK_STATE_CHANGED_ACTION
                .equals(intent.getAction())){
                log("WifiBroadcastReceiver : gautas tinklo pasikeitimas");
                NetworkInfo netInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                boolean connected = netInfo.isConnected();
                boolean connecting = netInfo.isConnectedOrConnecting();

                // Read when the broadcast arrives, quotes removed; the callback compares it with
                // the network's extra info.
                final String ssid = stripQuotes(wifiManager.getConnectionInfo() != null
                        ? wifiManager.getConnectionInfo().getSSID() : null);

                NetworkInfo.State connectionState = netInfo.getState();
                String connection_str = "";
                switch (connectionState){
                    case CONNECTED:
                        connection_str = "connected";
                        break;
                    case CONNECTING:
                        connection_str = "connecting";
                        break;
                    case DISCONNECTED:
                        connection_str = "disconnected";
                        break;
                    case DISCONNECTING:
                        connection_str = "disconnecting";
                        break;
                    case SUSPENDED:
                        connection_str = "suspended";
                        break;
                    case UNKNOWN:
                        connection_str = "unknown";
                        break;
                    default:

                }
                log("Network: State Changed Action: " + connection_str + " - ssid: "+ ssid+ " connected:" + connected + " connectedorConnecting: "+connecting+"");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

                    if (connected) {
                        // The request asks only for a wifi transport, so the first available wifi
                        // network triggers the callback.
                        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
                        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                        NetworkRequest request = networkRequestBuilder.build();

                        // Prisijungiam prie wifi
                        // patikrinam per callback ar jis pyksta
                        connectivityManager.registerNetworkCallback(
                            request,
                            new ConnectivityManager.NetworkCallback() {
                                @Override
                                public void onAvailable(Network network) {
                                    super.onAvailable(network);
                                    log("Network callback : gautas wifi tinklas");
                                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                                    String extraInfo = networkInfo.getExtraInfo();
                                    log("Network callback : prisijungta prie wifi tinklo: " + extraInfo);
                                    // Unregistered on first delivery, so each broadcast yields at
                                    // most one decision.
                                    connectivityManager.unregisterNetworkCallback(this);
                                    // Outside step 2 the binding is cleared, then set to this
                                    // network below when the SSID matches.
                                    if (connectStep != 2) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            log("bindProcessToNetwork NULL");
                                            connectivityManager.bindProcessToNetwork(null);
                                        }
                                        else {
                                            log("setProcessDefaultNetwork NULL");
                                            ConnectivityManager.setProcessDefaultNetwork(null);
                                        }
                                    }
                                    // Patikrinam ar prisijungem prie to wifi, kurio norim.
                                    if (extraInfo.equals(ssid)){
                                        log("Network callback : prisijungem prie to, ko reikia.");
                                        if (connectStep != 2){
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                log("bindProcessToNetwork NULL");
                                                connectivityManager.bindProcessToNetwork(network);
                                            }
                                            else {
                                                log("setProcessDefaultNetwork NULL");
                                                ConnectivityManager.setProcessDefaultNetwork(network);
                                            }
                                        }
                                        // Same decisions as WifiConnectTask: step 0 starts the
                                        // credential transfer, step 1 restarts polling.
                                        if (connectStep == 0){
                                            bridge.callJs(
                                                webView,
                                                "window.wifiJsi.onWiFiDeviceConnect",
                                                new String[]{"sOKdevice_connected"});
                                            startDeviceConnection();
                                        } else if (connectStep == 1){
                                            retryAfterSwitch = false;
                                            startStatusPolling();
                                        }
                                        // Prisijungėm prie namų wifi
                                        // Tikrinam dar kartą ar įrenginys online.
                                        else if (connectStep == 2) {
                                            // After a failed status poll, arriving home starts the
                                            // online pings at step 3; otherwise the set-up is
                                            // reported finished.
                                            if (retryAfterSwitch){
                                                connectStep = 3; // GO ping
                                                checkDeviceOnline();
                                            } else {
                                                bridge.callJs(
                                                    webView,
                                                    "window.wifiJsi.onWiFiDeviceConnect",
                                                    new String[]{"sOKfinished"});
                                            }
                                        }
                                    } else {
                                        // Nesutampa.
                                        if (connectStep == 0){
                                            // Mismatch at step 0 reports sERR and returns home; at
                                            // step 1 it marks a retry and returns home; steps 3
                                            // and 2 report their errors.
                                            bridge.callJs(
                                                webView,
                                                "window.wifiJsi.onWiFiDeviceConnect",
                                                new String[]{"sERR"});
                                            // Try switch to home Ssid connection
                                            connectStep = 2;
                                            connectToWifi(homeSsid);
                                        }
                                        else if (connectStep == 1){
                                            log("GET_STATUS nepavyko.");
                                            retryAfterSwitch = true;
                                            connectStep = 2;
                                            connectToWifi(homeSsid);
                                        }
                                        else if (connectStep == 3){
                                            bridge.callJs(
                                                    webView,
                                                    "window.wifiJsi.onWiFiDeviceConnect",
                                                    new String[]{"sERRlost_connection"});
                                        } else if (connectStep == 2){
                                            // Nepavyko grazint i namu wifi.
                                            bridge.callJs(
                                                    webView,
                                                    "window.wifiJsi.onWiFiDeviceConnect",
                                                    new String[]{"sERRreturn"});
                                        }
                                    }
                                }
                            }
                        ); // wifi connection callback ends here

                    }
                    else {
                        // disconnected here
                        log("WifiBroadcastReceiver : neprisijungta");
                    }
                } // Android version check for network callback
            }
        }
    };

}
