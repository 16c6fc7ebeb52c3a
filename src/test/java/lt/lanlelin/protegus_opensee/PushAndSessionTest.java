/*
 * Checks how the app gets a Firebase push token, stores it in AppPreferences and reports it to
 * AlarmApiServer. It also checks what the first page loaded with a session sets off: device
 * registration, translations, a token send and the switch icon download. Each test seeds
 * preferences or the server, then enqueues or starts a service, or calls the page bridge.
 * Everything is then drained with Host.runServices(), and the test reads back AppPreferences, the
 * protegus_app_user preferences file and the requests the server recorded.
 */
package lt.lanlelin.protegus_opensee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.Arrays;

import lt.lanlelin.protegus_opensee.activities.MainActivity;
import lt.lanlelin.protegus_opensee.activities.SplashActivity;
import lt.lanlelin.protegus_opensee.fragments.MainActivityFragment;
import lt.lanlelin.protegus_opensee.services.IntentServiceGCMRegistration;
import lt.lanlelin.protegus_opensee.services.IntentServiceGetSwitchIcons;
import lt.lanlelin.protegus_opensee.services.IntentServiceGetTranslation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5 push token registration and J6 session start, against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public class PushAndSessionTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initializers run before setUp, but Host.reset() repoints the prefs of this same
     * singleton rather than replacing it, so the reference stays valid.
     */
    private final AppPreferences prefs = AppPreferences.getInstance();

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    private String pushToken() throws Exception {
        // The tests compare stored and sent ids against this value, so they rely on every call
        // returning the same token.
        return FirebaseInstanceId.getInstance().getToken(app.getString(R.string.gcm_sender_id), "FCM");
    }

    private boolean tokenSent() {
        SharedPreferences stored = app.getSharedPreferences("protegus_app_user", Context.MODE_PRIVATE);
        // Reads the flag straight from the protegus_app_user file; if it was never written, the
        // result is false.
        return stored.getBoolean("gcm_token_sent", false);
    }

    private void enqueue(String action) {
        // Only enqueues the work; it runs when the test calls Host.runServices().
        IntentServiceGCMRegistration.enqueueRegistration(
                new Intent(app, IntentServiceGCMRegistration.class).setAction(action), app);
    }

    private static WebView webView(MainActivity main) {
        return main.findViewById(R.id.web_view);
    }

    @Test
    public void registerStoresTheTokenWithoutSendingIt() throws Exception {
        // The plain register action stores the token as the current id but sends nothing: the
        // server records no update and the flag stays false.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Host.runServices();
        assertEquals(pushToken(), prefs.getDeviceRegistrationId());
        assertFalse(tokenSent());
        assertTrue(Host.api.tokenUpdates.isEmpty());
    }

    @Test
    public void registerAndSendSendsTheNewTokenWhenLoggedIn() throws Exception {
        Host.logIn();
        enqueue("action_register_to_gcm_and_send_token");
        Host.runServices();
        // With nothing stored beforehand, the recorded pair is the empty string and the new token.
        // On success, that token becomes both the old and the current id.
        assertArrayEquals(new String[] {"", pushToken()}, Host.api.tokenUpdates.get(0));
        assertTrue(tokenSent());
        assertEquals(pushToken(), prefs.getOldDeviceRegistrationId());
        assertEquals(pushToken(), prefs.getDeviceRegistrationId());
    }

    @Test
    public void sendSendsTheStoredOldId() throws Exception {
        Host.logIn();
        prefs.setDeviceRegistrationId("token-B");
        prefs.setOldDeviceRegistrationId("token-A");
        enqueue("action_send_token");
        Host.runServices();
        // The send action reports the stored ids as they are, the current id token-B first and the
        // old id token-A second.
        assertArrayEquals(new String[] {"token-B", "token-A"}, Host.api.tokenUpdates.get(0));
        assertTrue(tokenSent());
    }

    @Test
    public void newSessionTokenFromThePageSendsThePushToken() throws Exception {
        prefs.setDeviceRegistrationId("token-B");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityFragment.WebJsBridge jsi = (MainActivityFragment.WebJsBridge)
                shadowOf(webView(main)).getJavascriptInterface("jsi");
        // onNewToken stores the page's session token under angular_token and leads to a push token
        // send, which runServices() carries out. With only a current id set, both elements of the
        // recorded pair are token-B.
        jsi.onNewToken(Host.api.seed.token);
        Host.runServices();
        assertEquals(Host.api.seed.token, prefs.getStoredString("angular_token"));
        assertArrayEquals(new String[] {"token-B", "token-B"}, Host.api.tokenUpdates.get(0));
        assertTrue(tokenSent());
    }

    @Test
    public void refusedTokenKeepsThePreviousIdAsOld() throws Exception {
        Host.logIn();
        // With the server's refuseTokens set, the newly fetched token still becomes the current
        // id. The old id stays token-A and the flag stays false.
        Host.api.refuseTokens = true;
        prefs.setDeviceRegistrationId("token-A");
        enqueue("action_register_to_gcm_and_send_token");
        Host.runServices();
        assertFalse(tokenSent());
        assertEquals("token-A", prefs.getOldDeviceRegistrationId());
        assertEquals(pushToken(), prefs.getDeviceRegistrationId());
    }

    @Test
    public void firstPageWithASessionStartsIt() throws Exception {
        Host.logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = webView(main);
        // Robolectric's WebView loads no pages, so onPageFinished is called directly. With a
        // session stored, this one call leads to everything checked below once the services have
        // run.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://m.webapp.example/?android_app=1");
        Host.runServices();

        assertTrue(AppContext.getInstance().isDeviceIdSent());
        assertEquals(Arrays.asList("shortcuts_supported:yes", "device_type:android"),
                Host.api.devices.get("a1b2c3d4e5f60718"));
        assertEquals(Host.api.seed.translations.get("mobileapp.titles.clickToExit"),
                prefs.getStoredString("mobileapp.titles.clickToExit"));
        assertEquals(pushToken(), Host.api.tokenUpdates.get(0)[1]);
        // Icons are saved under switch_icons, then the icon id, then on or off. A length above
        // zero shows a body was written, not just an empty file.
        assertTrue(new File(app.getFilesDir(), "switch_icons/17/on/icon.png").length() > 0);
        assertTrue(new File(app.getFilesDir(), "switch_icons/18/off/icon.png").length() > 0);
    }

    @Test
    public void translationsStopAtTheFirstKeyTheReplyLacks() throws Exception {
        Host.logIn();
        // With one key missing from the server's reply, the keys before it are stored. The missing
        // key and those after it keep the app's built-in English text, as the asserts below show.
        Host.api.seed.translations.remove("mobileapp.titles.clickToExit");
        IntentServiceGetTranslation.start(new Intent(app, IntentServiceGetTranslation.class), app);
        Host.runServices();
        assertEquals(Host.api.seed.translations.get("mobileapp.errors.noConnection"),
                prefs.getStoredString("mobileapp.errors.noConnection"));
        assertEquals("Click again to exit.", prefs.getStoredString("mobileapp.titles.clickToExit"));
        assertEquals("Incorrect PIN length. Must be 4 digits.", prefs.getStoredString("mobileapp.errors.pinTooShort"));
    }

    @Test
    public void iconFoldersAlreadyThereAreNotFetchedAgain() throws Exception {
        Host.logIn();
        IntentServiceGetSwitchIcons.enqueueSwitchIconsDownload(new Intent(app, IntentServiceGetSwitchIcons.class), app);
        Host.runServices();
        File on17 = new File(app.getFilesDir(), "switch_icons/17/on/icon.png");
        // The file is deleted but its folder is kept; the second run sees the folder and fetches
        // nothing, so the file stays gone.
        assertTrue(on17.delete());

        IntentServiceGetSwitchIcons.enqueueSwitchIconsDownload(new Intent(app, IntentServiceGetSwitchIcons.class), app);
        Host.runServices();
        assertFalse(on17.exists());
    }

    @Test
    public void iconThatFailedToDownloadIsFetchedAgain() throws Exception {
        Host.logIn();
        // With the icon host pointed at a loopback port the downloads can't reach, every fetch
        // fails. A failed icon leaves no folder behind, and that is what lets the next run fetch
        // it again.
        prefs.putStoredString("icon_host", "http://127.0.0.1:1/");
        IntentServiceGetSwitchIcons.enqueueSwitchIconsDownload(new Intent(app, IntentServiceGetSwitchIcons.class), app);
        Host.runServices();
        assertFalse(new File(app.getFilesDir(), "switch_icons/17").exists());

        prefs.putStoredString("icon_host", Host.api.baseUrl() + "/");
        IntentServiceGetSwitchIcons.enqueueSwitchIconsDownload(new Intent(app, IntentServiceGetSwitchIcons.class), app);
        Host.runServices();
        assertTrue(new File(app.getFilesDir(), "switch_icons/17/on/icon.png").length() > 0);
    }
}
