/*
 * Drives MainActivity's web view from both sides. Some tests pass URLs to its web view client,
 * others call the object registered as the jsi JavaScript interface. Each test then checks the
 * javascript: and page URLs loaded back, plus the toasts, dialogs, permission requests and
 * downloads Robolectric records. setUp resets Host, signs out of Google and builds a fresh
 * activity, so sign-in state never carries from one test to the next. Most checks read the last
 * loaded URL. The live status tests instead wait, through Host.await, until the status server sees
 * the client and the expected callbacks have been loaded.
 */
package lt.lanlelin.protegus_opensee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.view.Display;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.Collections;
import java.util.List;

import lt.lanlelin.protegus_opensee.activities.MainActivity;
import lt.lanlelin.protegus_opensee.api.ApiClient;
import lt.lanlelin.protegus_opensee.fragments.MainActivityFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** J12 Google sign-in, J13 live status, J17 date and time, J18 downloads and J19 small bridge calls. */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause and resume the activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private WebView webView;
    private WebViewClient client;
    /**
     * The bridge object the activity registered under the name jsi. Tests call its methods the way
     * page script would.
     */
    private MainActivityFragment.WebJsBridge jsi;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Signing out first stops an account left by an earlier test from making profile edit
        // report google_linked=1.
        GoogleSignIn.getClient(app, null).signOut();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        webView = main.findViewById(R.id.web_view);
        client = shadowOf(webView).getWebViewClient();
        jsi = (MainActivityFragment.WebJsBridge) shadowOf(webView).getJavascriptInterface("jsi");
    }

    private String lastUrl() {
        List<String> urls = Host.loadedUrls(webView);
        return urls.get(urls.size() - 1);
    }

    private boolean loaded(String prefix) {
        // Searches every loaded URL, not just the last. Several callbacks are awaited together and
        // any of them may arrive last.
        for (String url : Host.loadedUrls(webView)) {
            if (url.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Plays the sign-in screen: answers the sign-in intent the app started. */
    private void signInAnswers(Intent answer) {
        // The app starts the sign-in intent for a result. Answering with RESULT_OK and the given
        // extras plays the user's choice, and idling lets the result reach the page. An empty
        // intent plays a failed sign-in.
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, answer);
        Host.idle();
    }

    private static Intent account() {
        // These two extras reappear as the id_token and ac query parameters, or as the two
        // callback arguments.
        return new Intent().putExtra("id_token", "id-tok").putExtra("server_auth_code", "code-1");
    }

    @Test
    public void googleLoginFromThePhpPageChecksTheToken() {
        // The login link is claimed by the client. After sign-in, the page is reloaded with the
        // token check URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.webapp.example/login/google"));
        signInAnswers(account());
        assertEquals("https://m.webapp.example/check/google?id_token=id-tok&ac=code-1", lastUrl());
    }

    @Test
    public void googleLoginFromTheAngularPageCallsItBack() {
        // Through the bridge, the same two values come back as a javascript: callback instead of a
        // reload.
        jsi.doGoogleLogin();
        signInAnswers(account());
        assertEquals("javascript: window.loginJsi.onGoogleCheck(\"id-tok\",\"code-1\");", lastUrl());
    }

    @Test
    public void failedGoogleLoginLoadsTheDefaultPage() {
        jsi.doGoogleLogin();
        // An empty answer counts as a failed sign-in, and the app falls back to its start page.
        signInAnswers(new Intent());
        assertEquals("https://m.webapp.example/?android_app=1", lastUrl());
    }

    @Test
    public void profileEditTellsWhetherGoogleIsLinkedAndSignOutsUnlinkIt() {
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.webapp.example/profile/edit"));
        // No account is signed in yet, so profile edit is rewritten with google_linked=0.
        assertEquals("https://m.webapp.example/profile/edit?google_linked=0", lastUrl());

        // Each of these URLs must sign the account out. Every round therefore signs in again and
        // confirms google_linked=1 before trying the next URL.
        for (String signOut : new String[] {"/logout", "/profile/confirm-delete", "/user/delete/7", "/unlink/google/completed"}) {
            jsi.doGoogleLogin();
            signInAnswers(account());
            assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.webapp.example/profile/edit"));
            assertEquals("https://m.webapp.example/profile/edit?google_linked=1", lastUrl());
            // These URLs are not claimed, so the page still loads while the account is dropped.
            assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.webapp.example" + signOut));
            assertNull(signOut, GoogleSignIn.getLastSignedInAccount(app));
        }
    }

    private void connect(String clientOptions) throws Exception {
        // Builds the JSON the page would send: the status server's port, the seeded token, system
        // 1, and the client options under test.
        jsi.onSocketParamsGot("{\"port\":" + Host.status.port() + ",\"token\":\"" + Host.api.seed.token
                + "\",\"systemId\":[1],\"clientOptions\":" + clientOptions + "}");
        // Waiting for exactly one connected client ensures the state changes are not made before
        // the socket is open.
        Host.await(() -> Host.status.connectedClients() == 1);
    }

    /** The API server switches a PGM and arms an area, as another user of the system would. */
    private void stateChanges() throws Exception {
        Host.logIn();
        // Each change must succeed, otherwise the callbacks awaited later never arrive.
        assertTrue(ApiClient.getApiService().updatePgmStatus("1", 21, 1).execute().body().isSuccess());
        assertTrue(ApiClient.getApiService().setAreaStatus("12", null, "0").execute().body().isSuccess());
    }

    @Test
    public void statusVersion0And1ListenOnTheSystemChannels() throws Exception {
        // Options with no version, and options with only a systems array, must both receive PGM,
        // area and system callbacks.
        for (String options : new String[] {"{}", "{\"systems\":[1]}"}) {
            connect(options);
            stateChanges();
            Host.await(() -> loaded("javascript: window.statusJsi.onPgm([{")
                    && loaded("javascript: window.statusJsi.onArea(") && loaded("javascript: window.statusJsi.onSystem("));
            // Closing the socket must drop the client before the next round. Clearing the loaded
            // list stops the first round's callbacks from satisfying the second.
            jsi.onSocketClose();
            Host.await(() -> Host.status.connectedClients() == 0);
            Host.loadedUrls(webView).clear();
        }
    }

    @Test
    public void statusVersion2ListensOnEventAccessAndUserChannels() throws Exception {
        // Version 2 needs no systems array.
        for (String options : new String[] {"{\"systems\":[1],\"version\":2,\"user\":7}", "{\"version\":2,\"user\":7}"}) {
            connect(options);
            // The user access callback arrives on connect, before any state change is made.
            Host.await(() -> loaded("javascript: window.statusJsi.onUserAccess("));
            stateChanges();
            // Bypassing zone 3 gives a third kind of change, alongside the PGM and area ones.
            assertTrue(ApiClient.getApiService().bypassZones(1, 11, "1234", Collections.singletonMap("3", "on"))
                    .execute().body().isSuccess());
            Host.await(() -> loaded("javascript: window.statusJsi.onPgm(") && loaded("javascript: window.statusJsi.onArea(")
                    && loaded("javascript: window.statusJsi.onUserSystemEvent(") && loaded("javascript: window.statusJsi.onEvent("));

            // Finishing the systems page must close the socket, which the status server sees as
            // zero clients.
            client.onPageFinished(webView, "https://m.webapp.example/systems");
            Host.await(() -> Host.status.connectedClients() == 0);
            Host.loadedUrls(webView).clear();
        }
    }

    private String toastText() {
        // This toast uses its own view, so its text is read from R.id.text rather than through
        // getTextOfLatestToast.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * The picker dialogs implement OnClickListener, so a positive click acts as the user pressing
     * OK. Idling then lets the callback run.
     */
    private void pick(Dialog dialog) {
        ((DialogInterface.OnClickListener) dialog).onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        Host.idle();
    }

    @Test
    public void pickedDateAndTimeGoToThePage() {
        // With both date and time requested, the date picker opens first and the time picker
        // follows.
        jsi.retrieveDateTime(true, true);
        Host.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month index 11 reaches the page as 12, while the day, hour and minute pass
        // through unchanged.
        date.updateDate(2026, 11, 24);
        pick(date);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(13, 45);
        pick(time);
        assertEquals("javascript: window.timeJsi.onSetTime(2026,12,24,13,45);", lastUrl());
    }

    @Test
    public void dateAloneAndTimeAloneLeaveTheOtherAtZero() {
        jsi.retrieveDateTime(true, false);
        Host.idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Time was not requested, so hour and minute are sent as 0. Month index 0 reaches the page
        // as 1.
        date.updateDate(2026, 0, 5);
        pick(date);
        assertEquals("javascript: window.timeJsi.onSetTime(2026,1,5,0,0);", lastUrl());

        // Date was not requested, so year, month and day are all sent as 0.
        jsi.retrieveDateTime(false, true);
        Host.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 5);
        pick(time);
        assertEquals("javascript: window.timeJsi.onSetTime(0,0,0,7,5);", lastUrl());
    }

    @Test
    public void downloadAsksForStorageThenEnqueuesTheNamedFile() {
        String url = "https://m.webapp.example/invoices/pdf?date=20261201&n=0042";
        DownloadListener download = shadowOf(webView).getDownloadListener();
        // Without storage permission, the first attempt only requests it and enqueues nothing. The
        // request count of 1 below proves this.
        download.onDownloadStart(url, "agent/1", "attachment", "application/pdf", 100);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The cookie stored for the URL and the listener's user agent are both copied into the
        // request headers.
        CookieManager.getInstance().setCookie(url, "session=abc");
        download.onDownloadStart(url, "agent/1", "attachment", "application/pdf", 100);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The title joins the date parameter and n, with n's leading zeros dropped so 0042 becomes
        // 42, then adds .pdf.
        assertEquals("20261201_42.pdf", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "agent/1")));
        assertEquals("Downloading ...", ShadowToast.getTextOfLatestToast());

        // The completion broadcast must reach a receiver the app registered. Idling delivers it.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        Host.idle();
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void networkStatusAndRunningModeAnswerThePage() throws Exception {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Maps the default data subscription to this manager, so the data enabled flag set next is
        // the one read.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), telephony);
        shadowOf(telephony).setDataEnabled(true);
        assertTrue(new JSONObject(jsi.getNetworkStatus()).getBoolean("mobile_data"));
        // The mode is stored under app_mode in the app preferences.
        jsi.setRunningMode("kiosk");
        assertEquals("kiosk", AppPreferences.getInstance().getStoredString("app_mode"));
    }

    @Test
    public void externalUrlOpensInABrowserOrToasts() {
        String link = "https://help.example.org/";
        // Nothing resolves a VIEW intent yet, so the bridge shows a toast instead of starting an
        // activity.
        jsi.openExternalUrl(link);
        assertEquals("No app can open this link.", toastText());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        // Registering a browser for this exact intent makes the second call start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        jsi.openExternalUrl(link);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(link, opened.getDataString());
    }

    @Test
    public void keyboardPauseAndResumeReachThePage() {
        Display display = ShadowDisplay.getDefaultDisplay();
        int height = display.getHeight();
        // Halving the display height and dispatching a global layout is reported as the keyboard
        // opening. Restoring the height is reported as it closing.
        shadowOf(display).setHeight(height / 2);
        webView.getRootView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript: window.keyboardJsi.onKeyboardEvent(true);", lastUrl());
        shadowOf(display).setHeight(height);
        webView.getRootView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("javascript: window.keyboardJsi.onKeyboardEvent(false);", lastUrl());

        // Pausing and resuming the activity reach the page as suspend and resume callbacks.
        controller.pause();
        assertEquals("javascript: window.phoneStateJsi.onSuspend();", lastUrl());
        controller.resume();
        assertEquals("javascript: window.phoneStateJsi.onResume();", lastUrl());
    }

    @Test
    public void errorViewReloadsThePageOrToastsWithoutNetwork() {
        // The started URL is the one the error button reloads.
        client.onPageStarted(webView, "https://m.webapp.example/systems", null);
        main.findViewById(R.id.error_ib).performClick();
        assertEquals("https://m.webapp.example/systems", lastUrl());

        // With no active network, the button shows a toast instead of reloading.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.findViewById(R.id.error_ib).performClick();
        assertEquals("No internet connection", toastText());
    }

    @Test
    public void pageThatFailsAgainIsNotLoadedAgain() {
        String[][] failures = {{"net::ERR_CONTENT_LENGTH_MISMATCH", "https://m.webapp.example/systems"},
                {"net::ERR_SSL_PROTOCOL_ERROR", "https://m.webapp.example/events"}};
        // In each case the first error reloads the failing URL once, and the second error loads
        // nothing more. Clearing first keeps the comparison to that case's loads only.
        for (String[] failure : failures) {
            Host.loadedUrls(webView).clear();
            client.onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, failure[0], failure[1]);
            client.onReceivedError(webView, WebViewClient.ERROR_UNKNOWN, failure[0], failure[1]);
            assertEquals(Collections.singletonList(failure[1]), Host.loadedUrls(webView));
        }
    }

    @Test
    public void registerPageAndOtherHostsAreRewritten() {
        // The register page is claimed and reloaded with device_type=android added.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.webapp.example/register"));
        assertEquals("https://m.webapp.example/register?device_type=android", lastUrl());
        // Pages on the www host or the bare domain are reloaded on the m host, with path and query
        // kept.
        client.onPageStarted(webView, "https://www.securitywebapp-panel.example/login?Next=/Systems", null);
        assertEquals("https://m.securitywebapp-panel.example/login?Next=/Systems", lastUrl());
        client.onPageStarted(webView, "https://securitywebapp-panel.example/help", null);
        assertEquals("https://m.securitywebapp-panel.example/help", lastUrl());
    }
}
