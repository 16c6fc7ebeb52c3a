/*
 * Test harness shared by every test class. reset() must run before each test; the tests then drive
 * the app through idle(), await() and runServices(). The AlarmApiServer, StatusServer and
 * WifiModule instances are built once per JVM and kept in public static fields, so tests read and
 * change them directly, and reset() calls their own reset methods each time. runServices() drains
 * two queues in turn, services started through the application and then work recorded by
 * RecordingJobScheduler, until both are empty.
 */
package lt.lanlelin.protegus_opensee;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.AlarmApiServer;
import standin.StatusServer;
import standin.WifiModule;

/**
 * What Android does around the app, for tests run in Robolectric: fresh preferences per test,
 * the main looper, and the services the app starts or enqueues. Also starts the stand-in servers
 * once and points the app's address settings at them.
 */
public final class Host {

    /**
     * Null until the first reset(); the same instances then serve every later test in the JVM.
     */
    public static AlarmApiServer api;
    public static StatusServer status;
    public static WifiModule module;

    private Host() {
    }

    /**
     * Points AppPreferences, a process-wide singleton, at this test's application, puts the
     * stand-ins back to their seed and stores their loopback addresses as the app's settings.
     */
    public static void reset() throws Exception {
        Field prefs = AppPreferences.class.getDeclaredField("prefs");
        prefs.setAccessible(true);
        // Reflection copies the prefs field of a newly constructed AppPreferences into the
        // instance getInstance() returns, so code holding the singleton stops reading what an
        // earlier test stored.
        prefs.set(AppPreferences.getInstance(), prefs.get(new AppPreferences()));
        // The list is static and outlives a test; without clearing it, runServices() would run
        // work an earlier test enqueued.
        RecordingJobScheduler.work.clear();
        // AsyncTasks run one after another, as on Android, but on a queue of this test's own: a
        // task an earlier test left running can't hold up this one's.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        // Static as well, so shortcuts disabled in an earlier test would still be listed here.
        RecordingShortcutManager.disabled.clear();
        // LocalBroadcastManager is a process-wide singleton too: drop the receivers of earlier tests.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the static instance field nulled, the next getInstance() builds a fresh manager for
        // this test.
        broadcasts.set(null, null);
        // Built on the first call only, and StatusServer is given the AlarmApiServer instance.
        if (api == null) {
            api = new AlarmApiServer();
            status = new StatusServer(api);
            module = new WifiModule();
        }
        api.reset();
        module.reset();
        // A real WebView allows CookieSyncManager.getInstance(); Robolectric's does not.
        CookieSyncManager.createInstance(RuntimeEnvironment.getApplication());
        // Every device has an ANDROID_ID; Robolectric's has none until one is set.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Written after the servers exist, because the values come from their baseUrl(), host()
        // and port(); the port is stored as a string like the others.
        AppPreferences settings = AppPreferences.getInstance();
        settings.putStoredString("api_base_url", api.baseUrl());
        settings.putStoredString("icon_host", api.baseUrl() + "/");
        settings.putStoredString("status_server_host", status.host());
        settings.putStoredString("wifi_module_host", module.host());
        settings.putStoredString("wifi_module_port", String.valueOf(module.port()));
        // The ping command targets the loopback address, so the check it backs needs no outside
        // network.
        settings.putStoredString("ping_command", "ping -c 1 127.0.0.1");
    }

    /** Stores a session token, as the web app does once a user logs in. */
    public static void logIn() {
        // Needs reset() to have run, since api is null before it; the stored value is the server's
        // seeded token.
        AppPreferences.getInstance().putStoredString("angular_token", api.seed.token);
    }

    /**
     * Runs the tasks already due on the main looper; tasks posted with a delay stay queued.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time because the condition may wait on background threads,
        // such as the AsyncTask executor, that idling alone can't advance.
        long end = System.currentTimeMillis() + 10000;
        idle();
        // The first check comes after one idle, so an already posted result passes with no sleep;
        // after that, each 20 ms sleep gives background threads time to post before the next idle.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** A widget placed on the home screen opens its configure screen, which asks for its list. */
    public static <T extends Activity> T configureWidget(Class<T> screen, int widgetId) throws Exception {
        // setup() takes the screen through create, start and resume; the services it started then
        // run, so the list request is done when the activity is returned.
        T activity = Robolectric.buildActivity(screen, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
        runServices();
        return activity;
    }

    /** An action screen closes itself a moment after it is done. */
    public static void assertFinishes(Activity action) {
        // Advances the looper clock by two seconds, running every task posted with up to that
        // delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(action.isFinishing());
    }

    public static List<String> loadedUrls(WebView webView) {
        // The cast holds only while RecordingWebView is the shadow these tests use for WebView;
        // otherwise it throws ClassCastException.
        return ((RecordingWebView) Shadow.extract(webView)).loaded;
    }

    /**
     * Runs every service the app started or enqueued, in order, and the ones those start, as
     * Android would: onHandleIntent for an IntentService, onHandleWork for a JobIntentService.
     * Returns how many ran.
     */
    public static int runServices() throws Exception {
        int count = 0;
        while (true) {
            // Idling first lets main-looper tasks start or enqueue services before either queue is
            // read.
            idle();
            // Started services are always taken before recorded job work, so job work runs only
            // once no started service is waiting.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            String method = "onHandleIntent";
            if (intent == null && !RecordingJobScheduler.work.isEmpty()) {
                intent = RecordingJobScheduler.work.remove(0);
                method = "onHandleWork";
            }
            // Both queues are empty; the result is 0 if nothing was queued at all.
            if (intent == null) {
                return count;
            }
            @SuppressWarnings("unchecked")
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Only onCreate runs; onStartCommand is never called, which is why the handler is
            // invoked directly below.
            Service service = Robolectric.buildService(type, intent).create().get();
            // getDeclaredMethod finds only a handler the service's own class declares with an
            // Intent parameter; one inherited from a superclass gives NoSuchMethodException.
            Method handle = type.getDeclaredMethod(method, Intent.class);
            handle.setAccessible(true);
            // Anything this service starts or enqueues is picked up on the next pass, so chains of
            // services run until both queues stay empty.
            handle.invoke(service, intent);
            count++;
        }
    }
}
