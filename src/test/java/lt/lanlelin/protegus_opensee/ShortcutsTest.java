/*
 * Drives the main activity's web view client with shortcut URLs and checks the results in three
 * places: the shortcut manager, the stored shortcut preferences, and the URLs the page is reloaded
 * with. Before every test, setUp resets Host, logs in and builds a fresh MainActivity, so each
 * test works with the client that activity installed. The add helper returns the id read from the
 * reload URL. Later steps use that id to find the shortcut, its stored JSON entry and the disable
 * message recorded by RecordingShortcutManager.
 */
package lt.lanlelin.protegus_opensee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.lanlelin.protegus_opensee.activities.MainActivity;
import lt.lanlelin.protegus_opensee.activities.SwitchActionActivity;
import lt.lanlelin.protegus_opensee.services.IntentServiceGetSwitchStatus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11: shortcuts the web app adds, removes and updates, their sync, and user delete. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShortcutManager manager;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.logIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = main.findViewById(R.id.web_view);
        // This is the client the activity set on its web view. Tests call it directly instead of
        // loading real pages.
        client = shadowOf(webView).getWebViewClient();
        manager = app.getSystemService(ShortcutManager.class);
    }

    /** The web app asks for a shortcut; returns the id the page is reloaded with. */
    private String add(String query) {
        // assertTrue checks that the client claims the add URL rather than letting the web view
        // load it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://m.webapp.example/shortcut/add?" + query));
        // The reload is the last URL loaded. Its shortcut_id parameter carries the new id, or 0
        // when the request was refused.
        List<String> urls = Host.loadedUrls(webView);
        return Uri.parse(urls.get(urls.size() - 1)).getQueryParameter("shortcut_id");
    }

    /** The shortcut as the launcher shows it: Robolectric keeps an updated one among the dynamic. */
    private ShortcutInfo pinned(String id) {
        // Dynamic shortcuts are searched first and the first match is returned, so an updated
        // shortcut wins over a pinned copy with the same id.
        List<ShortcutInfo> infos = new ArrayList<>(manager.getDynamicShortcuts());
        infos.addAll(manager.getPinnedShortcuts());
        for (ShortcutInfo info : infos) {
            if (info.getId().equals(id)) {
                return info;
            }
        }
        // Failing here, instead of returning null, names the missing id in the test report.
        throw new AssertionError("no shortcut " + id);
    }

    private SharedPreferences stored() {
        // The file where the app keeps shortcut entries: one JSON string per shortcut, keyed by
        // shortcut id.
        return app.getSharedPreferences("lt.lanlelin.protegus_opensee.Shortcuts", Context.MODE_PRIVATE);
    }

    @Test
    public void addPinsAShortcutAndReloadsThePageWithItsId() {
        String id = add("type=switch&item_id=22&name=Gate&icon_number=17&is_on=0");
        // The id joins item id, type and a number with pipes, so item 22 of type switch gives an
        // id starting with 22|switch|.
        assertTrue(id, id.matches("22\\|switch\\|\\d+"));
        ShortcutInfo info = pinned(id);
        assertEquals("Gate", info.getShortLabel().toString());
        assertEquals("openShortcut", info.getIntent().getAction());
        assertEquals(SwitchActionActivity.class.getName(), info.getIntent().getComponent().getClassName());
        assertEquals(id, info.getIntent().getStringExtra("shortcut_id"));
    }

    @Test
    public void badShortcutUrlReloadsWithIdZero() {
        // An unknown type and a non-numeric item id are both refused. Both reload with id 0 and
        // leave nothing pinned.
        assertEquals("0", add("type=door&item_id=1"));
        assertEquals("0", add("type=pgm&item_id=x"));
        assertTrue(manager.getPinnedShortcuts().isEmpty());
    }

    @Test
    public void removeDisablesTheShortcutAndForgetsIt() {
        String id = add("type=pgm&item_id=22&name=Lights&icon_number=18&is_on=1");
        // Remove is not claimed, so the web view still loads the URL. The id is encoded because it
        // contains pipes.
        assertFalse(client.shouldOverrideUrlLoading(webView,
                "https://m.webapp.example/shortcut/remove?shortcut_id=" + Uri.encode(id)));
        // The shortcut is disabled with a message rather than removed, and its stored entry is
        // deleted.
        assertEquals("Delete this manually.", RecordingShortcutManager.disabled.get(id));
        assertFalse(stored().contains(id));
    }

    @Test
    public void statusFromTheServerUpdatesTheShortcut() throws Exception {
        String id = add("type=switch&item_id=22&name=gate&icon_number=17&is_on=1");
        // The add passes is_on=1 and a lowercase name. After the service runs, the shortcut and
        // its stored entry carry the server's name and off state instead.
        app.startService(new Intent(app, IntentServiceGetSwitchStatus.class).putExtra("shortcut_id", id));
        Host.runServices();
        ShortcutInfo info = pinned(id);
        assertEquals("Gate switch", info.getShortLabel().toString());
        assertFalse(info.getIntent().getBooleanExtra("is_on", true));
        assertFalse(new JSONObject(stored().getString(id, "")).getBoolean("is_on"));
    }

    @Test
    public void shortcutOpensItsActionScreen() {
        String id = add("type=switch&item_id=22&name=gate&icon_number=17&is_on=0");
        // Opening the action screen with the shortcut's own intent must start the status service
        // for the same id.
        Robolectric.buildActivity(SwitchActionActivity.class, pinned(id).getIntent()).setup();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(IntentServiceGetSwitchStatus.class.getName(), service.getComponent().getClassName());
        assertEquals(id, service.getStringExtra("shortcut_id"));
    }

    @Test
    public void sessionStartSyncsShortcutsAndMarksTheOnesTheServerKnows() throws Exception {
        // Item 99 is one the server does not know. Both ids are still sent in the sync, but only
        // the known one is marked synced.
        String known = add("type=switch&item_id=22&name=gate&icon_number=17&is_on=0");
        String gone = add("type=pgm&item_id=99&name=old&icon_number=17&is_on=0");
        // Finishing the app's start page is what triggers the sync of stored shortcuts.
        client.onPageFinished(webView, "https://m.webapp.example/?android_app=1");
        Host.runServices();
        List<String> sent = Host.api.shortcuts.get("a1b2c3d4e5f60718");
        assertTrue(sent.containsAll(Arrays.asList(known, gone)));
        assertTrue(new JSONObject(stored().getString(known, "")).getBoolean("synced"));
        assertFalse(new JSONObject(stored().getString(gone, "")).getBoolean("synced"));
    }

    @Test
    public void userDeleteDisablesEveryShortcut() {
        String first = add("type=switch&item_id=22&name=gate&icon_number=17&is_on=0");
        String second = add("type=area&item_id=11&name=house&icon_number=0&is_on=0");
        // Deleting the user is not claimed by the client. It disables every shortcut and empties
        // the stored file.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://m.webapp.example/user/delete/7"));
        assertTrue(RecordingShortcutManager.disabled.keySet().containsAll(Arrays.asList(first, second)));
        assertTrue(stored().getAll().isEmpty());
    }
}
