/*
 * Runs the app end to end in a Robolectric test. The splash screen is built, and the intent it
 * starts is taken and used to build MainActivity; the web view's first loaded URL and the stored
 * push token are then printed. The session is started by hand in the web app's order: the seed
 * token goes through the "jsi" interface's onNewToken first, and only then is the web view
 * client's onPageFinished called for the first loaded URL. The results are read back from
 * AppContext, AppPreferences, Host.api and the app's files directory.
 */
package lt.lanlelin.protegus_opensee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;

import lt.lanlelin.protegus_opensee.activities.MainActivity;
import lt.lanlelin.protegus_opensee.activities.SplashActivity;
import lt.lanlelin.protegus_opensee.fragments.MainActivityFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, as the launcher would, against the stand-in servers
 * (stubs/servers): SplashActivity, then the screen it opens. Prints each screen, the URL the web
 * view loads and what the push registration got; then the web app's login hands over the
 * session token and its first page starts the session. Run it with
 * mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Host.reset();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Screen: " + splash.getClass().getSimpleName());
        // peekNextStartedActivity leaves the started intent in place, so the condition can test
        // for it without using up the intent that getNextStartedActivity takes on the next line.
        Host.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent next = shadowOf(splash).getNextStartedActivity();

        // MainActivity is built from the splash's own intent, so it gets the action and extras
        // that the splash chose.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Screen: " + main.getClass().getSimpleName());
        WebView webView = main.findViewById(R.id.web_view);
        System.out.println("Web view loads: " + Host.loadedUrls(webView).get(0));
        Host.runServices();
        System.out.println("Push token: " + AppPreferences.getInstance().getDeviceRegistrationId());

        MainActivityFragment.WebJsBridge jsi = (MainActivityFragment.WebJsBridge)
                shadowOf(webView).getJavascriptInterface("jsi");
        // The token is handed over before the page-finished call, matching AppContext.isLoggedIn,
        // which counts a user as logged in only once a token is stored.
        jsi.onNewToken(Host.api.seed.token);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, Host.loadedUrls(webView).get(0));
        Host.runServices();
        // If the switch_icons directory is absent, File.list returns null and Arrays.toString
        // prints "null" rather than throwing.
        System.out.println("Session started: device id sent " + AppContext.getInstance().isDeviceIdSent()
                + ", push token updates " + Host.api.tokenUpdates.size() + ", texts "
                + AppPreferences.getInstance().getStoredString("mobileapp.buttons.cancel") + "/"
                + AppPreferences.getInstance().getStoredString("mobileapp.buttons.ok")
                + ", switch icons " + Arrays.toString(new File(main.getFilesDir(), "switch_icons").list()));
    }
}
