/*
 * Drives the splash and main screens, and the main screen's JavaScript bridge. What the app did is
 * read from Robolectric's recorded activity starts, the URLs RecordingWebView logged, and the
 * latest toast. Robolectric does not launch a started activity, so each test takes the intent from
 * the start queue and builds the next screen from it by hand.
 */
package lt.lanlelin.protegus_opensee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.List;

import lt.lanlelin.protegus_opensee.activities.MainActivity;
import lt.lanlelin.protegus_opensee.activities.SplashActivity;
import lt.lanlelin.protegus_opensee.fragments.MainActivityFragment;
import lt.lanlelin.protegus_opensee.services.IServiceOpenNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J1 to J4: start, deep links, notification taps, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        // Host.reset() repoints the singletons and server addresses that the screens read during
        // setup.
        Host.reset();
    }

    private static Intent nextActivity(Activity from) throws InterruptedException {
        // Waits because the next screen is not started at once after setup. The peek leaves the
        // intent queued, so the get below takes it.
        Host.await(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static List<String> urls(ActivityController<MainActivity> main) {
        return Host.loadedUrls((WebView) main.get().findViewById(R.id.web_view));
    }

    private static String lastUrl(ActivityController<MainActivity> main) {
        List<String> urls = urls(main);
        // Throws if nothing has been loaded yet.
        return urls.get(urls.size() - 1);
    }

    /** The last page loaded, leaving out javascript: calls. */
    private static String lastPage(ActivityController<MainActivity> main) {
        String page = null;
        for (String url : urls(main)) {
            // A javascript: entry keeps the page before it. For example, page A, then
            // javascript:x, then page B, then javascript:y gives page B; with no page loaded the
            // result is null.
            page = url.startsWith("javascript:") ? page : url;
        }
        return page;
    }

    @Test
    public void splashOpensMainScreenOnWebApp() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // On create, the splash screen enqueues the registration job. Here it is only recorded by
        // RecordingJobScheduler and never run, since this test does not call runServices().
        assertEquals("action_register_to_gcm", RecordingJobScheduler.work.get(0).getAction());
        // Nothing is started right after setup, so the hand-over to MainActivity happens later, on
        // the looper or in the background.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        Intent next = nextActivity(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        assertEquals("https://m.webapp.example/?android_app=1", urls(main).get(0));
    }

    @Test
    public void deepLinkOpensItsPage() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("alarmapp://m.webapp.example/activate/abc"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, link).setup().get();
        Intent next = nextActivity(splash);
        // The app's own scheme is turned into an https URL on the web app's host and passed to
        // MainActivity in the path extra.
        assertEquals("https://m.webapp.example/activate/abc", next.getStringExtra("path"));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // MainActivity rewrites the activate path once more, so the page it loads differs from the
        // path extra it was given.
        assertEquals("https://m.webapp.example/activation/complete/abc", lastPage(main));

        // A link that arrives while MainActivity runs comes through newIntent. Its host differs
        // from the web app's, yet the page loads on the web app's host, with password/reset mapped
        // to reset.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("alarmapp://www.other.example/password/reset/xyz")));
        assertEquals("https://m.webapp.example/reset/xyz", lastPage(main));
    }

    @Test
    public void notificationTapOpensItsPage() throws Exception {
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(),
                IServiceOpenNotification.class).putExtra("path", "systems/5"));
        // runServices() runs IServiceOpenNotification's onHandleIntent, which starts MainActivity
        // from the application, so the start is read from the application's shadow rather than an
        // activity's.
        Host.runServices();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(next.getBooleanExtra("path_from_notification", false));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // The relative path from the extra is joined onto the web app's base URL.
        assertEquals("https://m.webapp.example/systems/5", lastPage(main));
    }

    @Test
    public void backFollowsThePageAndCloseNeedsASecondPress() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = main.get().findViewById(R.id.web_view);
        // The object the fragment registered under the name jsi; calling its methods directly does
        // what the page's JavaScript would.
        MainActivityFragment.WebJsBridge jsi = (MainActivityFragment.WebJsBridge) shadowOf(webView).getJavascriptInterface("jsi");

        main.get().onBackPressed();
        // Back does not navigate by itself: it loads a javascript: URL asking the page to report
        // its back target through setBackButtonUrl.
        assertTrue(lastUrl(main).contains("window.jsi.setBackButtonUrl('close')"));

        // A #func: value becomes a JavaScript call: the function name, then comma-separated
        // arguments, each led by a type letter. Here sa gives the string "a" and n2 the number 2;
        // the call shows up only after the main looper is idled.
        jsi.setBackButtonUrl("#func:window.backJsi.doBack;sa,n2");
        Host.idle();
        assertEquals("javascript: window.backJsi.doBack(\"a\",2);", lastUrl(main));

        // A plain URL is loaded as the next page.
        jsi.setBackButtonUrl("https://m.webapp.example/systems");
        Host.idle();
        assertEquals("https://m.webapp.example/systems", lastUrl(main));

        // The first close only shows the exit toast and starts nothing.
        jsi.setBackButtonUrl("close");
        Host.idle();
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals("Click again to exit.", toast.getText().toString());
        assertNull(shadowOf(main.get()).peekNextStartedActivity());

        // The second close does not finish the activity itself. It starts MainActivity again with
        // the EXIT extra, and only when that intent comes back through newIntent does the activity
        // finish.
        jsi.setBackButtonUrl("close");
        Host.idle();
        Intent exit = shadowOf(main.get()).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertFalse(main.get().isFinishing());
        main.newIntent(exit);
        assertTrue(main.get().isFinishing());
    }
}
