/*
 * Drives Wi-Fi discovery and Wi-Fi module set-up through MainActivityFragment's JavaScript bridge,
 * under Robolectric with the WifiRadio shadow. setUp resets Host, turns location on, gives the
 * radio three scan results, joins "Home" and gives the active network the Wi-Fi transport before
 * MainActivity is built, so every test starts on the home network. Tests call the bridge as the
 * page would and fake the scan broadcast. They then check the javascript: URLs the fragment loaded
 * into the WebView, through Host.loadedUrls, or the fields of Host.module; awaitCall polls for
 * those URLs because some replies come off the main thread.
 */
package lt.lanlelin.protegus_opensee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.webkit.WebView;

import java.util.Arrays;

import lt.lanlelin.protegus_opensee.AppPreferences;
import lt.lanlelin.protegus_opensee.Host;
import lt.lanlelin.protegus_opensee.R;
import lt.lanlelin.protegus_opensee.WifiRadio;
import lt.lanlelin.protegus_opensee.activities.MainActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowScanResult;

/** J15 Wi-Fi discovery and J16 Wi-Fi module set-up, against the stand-in module. */
@RunWith(RobolectricTestRunner.class)
public class WifiTest {

    /**
     * The order matters: discovery is expected to request these one at a time in this order, with
     * request codes 103, 104 and 105.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE};

    private final Application app = RuntimeEnvironment.getApplication();
    private WifiManager wifi;
    private MainActivity main;
    private MainActivityFragment fragment;
    private WebView webView;
    private MainActivityFragment.WebJsBridge jsi;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two 2.4 GHz networks (2412 and 2437 MHz) and one 5 GHz network (5180 MHz); only the 2.4
        // GHz ones are expected in the list.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "00:00:00:00:00:01", "", -50, 2412),
                ShadowScanResult.newInstance("Home-5G", "00:00:00:00:00:02", "", -40, 5180),
                ShadowScanResult.newInstance("ALARM-123", "00:00:00:00:00:03", "", -80, 2437)));
        ((WifiRadio) Shadow.extract(wifi)).join("Home");
        // Adds the Wi-Fi transport to the active network's capabilities, so the fragment sees the
        // phone as connected over Wi-Fi.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities onWifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(onWifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), onWifi);

        // Built only after the radio and connectivity are set, so whatever the activity reads at
        // start already sees them.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (MainActivityFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment);
        webView = main.findViewById(R.id.web_view);
        // The bridge object the fragment registered on the WebView under the name jsi; tests call
        // its methods directly.
        jsi = (MainActivityFragment.WebJsBridge) shadowOf(webView).getJavascriptInterface("jsi");
    }

    /** The radio has scanned: what Android broadcasts after a scan. */
    private void scanDone(boolean updated) {
        // EXTRA_RESULTS_UPDATED false is how Android reports a scan that did not complete.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, updated));
        Host.idle();
    }

    private void discover() {
        // All three permissions are granted up front, so startWifiDiscovery makes no permission
        // round trip before the successful scan is delivered.
        shadowOf(app).grantPermissions(PERMISSIONS);
        jsi.startWifiDiscovery();
        Host.idle();
        scanDone(true);
    }

    private void awaitCall(String call) throws Exception {
        // Loaded URLs take the form "javascript: <call>;", so the call must match exactly,
        // including the quoting of its argument.
        Host.await(() -> Host.loadedUrls(webView).contains("javascript: " + call + ";"));
    }

    private static String connect(String code) {
        // For example, connect("OKmac_a1b2c3d4e5f6") gives
        // window.wifiJsi.onWiFiDeviceConnect("OKmac_a1b2c3d4e5f6"); the OK or ERR prefix carries
        // the step's outcome.
        return "window.wifiJsi.onWiFiDeviceConnect(\"" + code + "\")";
    }

    @Test
    public void discoveryAsksThePermissionsInTurnAndListsThe24GHzNetworks() throws Exception {
        jsi.startWifiDiscovery();
        Host.idle();
        for (int i = 0; i < PERMISSIONS.length; i++) {
            // Each pass checks that the newest request is the next permission with code 103 + i,
            // then grants it and feeds the result back, which moves discovery on to the next one;
            // i = 2 expects ACCESS_NETWORK_STATE with 105.
            assertEquals(PERMISSIONS[i], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
            assertEquals(103 + i, shadowOf(main).getLastRequestedPermission().requestCode);
            shadowOf(app).grantPermissions(PERMISSIONS[i]);
            main.onRequestPermissionsResult(103 + i, new String[] {PERMISSIONS[i]},
                    new int[] {PackageManager.PERMISSION_GRANTED});
        }
        scanDone(true);
        JSONArray networks = new JSONArray(jsi.getCurrentListOfWifiNetworks());
        // Three scan results, but Home-5G at 5180 MHz is dropped, leaving Home first and ALARM-123
        // second; Home at -50 dBm is expected to give level 4.
        assertEquals(2, networks.length());
        assertEquals("Home", networks.getJSONObject(0).getString("ssid"));
        assertEquals(4, networks.getJSONObject(0).getInt("level"));
        assertEquals("ALARM-123", networks.getJSONObject(1).getString("ssid"));

        jsi.stopWifiDiscovery();
        Host.idle();
        // After discovery stops, no receiver for scan results may be registered any more.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)).isEmpty());
    }

    @Test
    public void failedScanWithLocationOffShowsTheLocationDialog() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        discover();
        // discover already delivered a successful scan; this second, failed one with location off
        // is what should bring up the dialog.
        scanDone(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void moduleSetUpWritesTheHomeNetworkAndReturnsHome() throws Exception {
        discover();
        jsi.connectToDevice("ALARM-123", "Home", "secret");
        // Each awaitCall waits for the next reply in the set-up sequence; by the MAC reply the
        // module must already hold the home SSID and password given to connectToDevice.
        awaitCall(connect("OKdevice_connected"));
        awaitCall(connect("OKmac_a1b2c3d4e5f6"));
        assertEquals("Home", Host.module.homeSsid);
        assertEquals("secret", Host.module.homePassword);
        awaitCall(connect("OKcheck_device_80"));
        // The pings run off the main thread, which went on at once.
        assertFalse(Host.loadedUrls(webView).contains("javascript: window.wifiJsi.onCheckDeviceOnline(\"a1b2c3d4e5f6\");"));
        awaitCall("window.wifiJsi.onCheckDeviceOnline(\"a1b2c3d4e5f6\")");
        // Once the module is polled, the radio is back on Home, and WifiInfo reports the name with
        // quotes.
        assertEquals("\"Home\"", wifi.getConnectionInfo().getSSID());

        // Reporting the module online lets set-up go on to its connected and finished replies.
        jsi.onDeviceConnection(true);
        Host.idle();
        awaitCall(connect("OKconnected"));
        awaitCall(connect("OKfinished"));
    }

    @Test
    public void networkAndroidRefusesToAddIsReported() throws Exception {
        ((WifiRadio) Shadow.extract(wifi)).refusesNetworks = true;
        discover();
        jsi.connectToDevice("ALARM-123", "Home", "secret");
        // A refused add is reported as a failed device_connected step.
        awaitCall(connect("ERRdevice_connected"));
    }

    @Test
    public void listAskedForBeforeDiscoveryAnswersErr() {
        // Before startWifiDiscovery there is no list, so the bridge answers the plain string ERR.
        assertEquals("ERR", jsi.getCurrentListOfWifiNetworks());
        Host.idle();
    }

    @Test
    public void noTcpConnectionToTheModuleIsReported() throws Exception {
        // With the stored module port set to 1, the connect step is expected to fail as
        // ERRdevice_connected.
        AppPreferences.getInstance().putStoredString("wifi_module_port", "1");
        discover();
        jsi.connectToDevice("ALARM-123", "Home", "secret");
        awaitCall(connect("ERRdevice_connected"));
    }

    @Test
    public void answerWithoutMacIsReported() throws Exception {
        // Without a MAC in the module's answer, set-up must fail at wifi_saving and never report
        // an OK MAC.
        Host.module.answersMac = false;
        discover();
        jsi.connectToDevice("ALARM-123", "Home", "secret");
        awaitCall(connect("ERRwifi_saving"));
        assertFalse(Host.loadedUrls(webView).contains("javascript: " + connect("OKmac_a1b2c3d4e5f6") + ";"));
    }

    @Test
    public void moduleStillOfflineAtTheLastPollIsReportedLost() throws Exception {
        discover();
        jsi.connectToDevice("ALARM-123", "Home", "secret");
        awaitCall("window.wifiJsi.onCheckDeviceOnline(\"a1b2c3d4e5f6\")");
        // Cleared so the next awaitCall matches only a poll made after this point, not the first
        // one.
        Host.loadedUrls(webView).clear();
        // Eleven polls have found it offline already; the twelfth runs now.
        fragment.lostPollCount = 11;
        // This offline answer triggers one more onCheckDeviceOnline; the offline answer after that
        // is the one that gives up with ERRlost_connection.
        jsi.onDeviceConnection(false);
        Host.idle();
        awaitCall("window.wifiJsi.onCheckDeviceOnline(\"a1b2c3d4e5f6\")");
        jsi.onDeviceConnection(false);
        Host.idle();
        awaitCall(connect("ERRlost_connection"));
    }
}
