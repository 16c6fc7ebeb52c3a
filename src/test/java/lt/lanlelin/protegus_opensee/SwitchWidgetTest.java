/*
 * Checks the switch widget configuration screen, the widget it draws, and the action screen that a
 * widget tap or a shortcut opens, all against the API server Host provides. Tests place widgets
 * through the configuration screen and read back each widget's views through Robolectric's app
 * widget shadow. They then compare the server's output state with the widget's own preferences.
 * Every test except the log-in offer logs in first. The Host.api fields failNextWith, failingPath
 * and unreachable set up the failures the last test walks through one by one.
 */
package lt.lanlelin.protegus_opensee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lt.lanlelin.protegus_opensee.activities.MainActivity;
import lt.lanlelin.protegus_opensee.activities.SwitchActionActivity;
import lt.lanlelin.protegus_opensee.services.IntentServiceGetSwitchList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** J7 switch widget set-up and J8 switch and PGM toggles, against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public class SwitchWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow creates widget ids and keeps the views each widget was last updated with.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }


    /** The rows listed: "item name/type", type 0 a switch and 1 a PGM. */
    private static List<String> rows(Activity screen) {
        // Each row's third child is a group whose second child holds the name. The Output_Type tag
        // supplies the type, so the gate switch row reads Gate switch/0.
        List<String> rows = new ArrayList<>();
        ViewGroup list = screen.findViewById(R.id.contentLayout);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup text = (ViewGroup) ((ViewGroup) list.getChildAt(i)).getChildAt(2);
            rows.add(((TextView) text.getChildAt(1)).getText() + "/" + list.getChildAt(i).getTag(R.id.Output_Type));
        }
        return rows;
    }

    private static void pickAndAdd(Activity screen, String row) {
        ViewGroup list = screen.findViewById(R.id.contentLayout);
        // indexOf gives -1 for a missing row, so getChildAt returns null and the click throws. A
        // wrong row name therefore fails loudly.
        list.getChildAt(rows(screen).indexOf(row)).performClick();
        // Add is pressed only after a row has been selected.
        screen.findViewById(R.id.add_button).performClick();
    }

    private int newWidget() {
        // Robolectric assigns the widget id and inflates the widget layout.
        return widgets.createWidget(SwitchWidget.class, R.layout.switch_widget);
    }

    private int placeWidget(String row) throws Exception {
        int widgetId = newWidget();
        // Opens the configuration screen for that widget id. RESULT_OK below confirms that the
        // picked row was accepted.
        SwitchWidgetConfigureActivity screen = Host.configureWidget(SwitchWidgetConfigureActivity.class, widgetId);
        pickAndAdd(screen, row);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return widgetId;
    }

    private String widgetText(int widgetId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.appwidget_text)).getText().toString();
    }

    /** The bundled on or off icon the widget shows. */
    private int widgetIcon(int widgetId) {
        ImageView icon = widgets.getViewFor(widgetId).findViewById(R.id.widget_icon);
        // getCreatedFromResId gives the drawable's resource id, so icons are compared with
        // R.drawable values.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private boolean widgetStateOn(int widgetId, String file) {
        // Each widget keeps its state in its own preferences file, named with the suffix passed
        // in: 22 for the gate switch widget and 22.1 for the garden lights PGM. A missing state
        // reads as off.
        return app.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget." + file, Context.MODE_PRIVATE)
                .getBoolean("pgm_state", false);
    }

    /** Taps the widget and lets the action screen and its services run. */
    private SwitchActionActivity tap(int widgetId) throws Exception {
        // Robolectric only records started activities. The action screen is therefore built from
        // the intent the icon click started.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_icon).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        SwitchActionActivity action = Robolectric.buildActivity(SwitchActionActivity.class, tap).setup().get();
        Host.runServices();
        return action;
    }


    @Test
    public void pickedSwitchIsSavedAndDrawn() throws Exception {
        Host.logIn();
        int widgetId = placeWidget("Gate switch/0");
        assertEquals("Gate switch", widgetText(widgetId));
        // A newly placed switch shows its name and the off icon.
        assertEquals(R.drawable.icon_pgm_off, widgetIcon(widgetId));
    }

    @Test
    public void notLoggedInOffersLogIn() throws Exception {
        // Without a log-in the screen shows the log-in container. Its button starts MainActivity
        // and finishes the configuration screen.
        SwitchWidgetConfigureActivity screen = Host.configureWidget(SwitchWidgetConfigureActivity.class, newWidget());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginContainer).getVisibility());
        screen.findViewById(R.id.loginBtn).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noAnswerIn10SecondsOffersARetry() throws Exception {
        Host.logIn();
        // The screen is built straight from an intent carrying widget id 5, without creating the
        // widget first.
        SwitchWidgetConfigureActivity screen = Robolectric.buildActivity(SwitchWidgetConfigureActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)).setup().get();
        // Dropping the recorded list request leaves it unanswered, so only the ten second timeout
        // on the main looper can show the retry.
        shadowOf(app).clearStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView retry = screen.findViewById(R.id.failureLab);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals("Unable to retrieve the list.", retry.getText().toString());

        // A retry shows the loading message and starts the list service again. Once that service
        // runs, four rows are listed.
        retry.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loadingMessage).getVisibility());
        assertEquals(IntentServiceGetSwitchList.class.getName(),
                shadowOf(app).peekNextStartedService().getComponent().getClassName());
        Host.runServices();
        assertEquals(4, rows(screen).size());
    }

    @Test
    public void failedOrRefusedListOffersARetry() throws Exception {
        Host.logIn();
        // The first list request fails with 500, so the screen opens already showing the retry
        // text.
        Host.api.failNextWith = 500;
        SwitchWidgetConfigureActivity screen = Host.configureWidget(SwitchWidgetConfigureActivity.class, newWidget());
        TextView retry = screen.findViewById(R.id.failureLab);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // A 200 answer here still leaves the list unavailable. The retry stays visible, and the
        // log-in offer stays hidden because the user is logged in.
        Host.api.failNextWith = 200;
        retry.performClick();
        Host.runServices();
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.loginContainer).getVisibility());
        // Only the next request is failed, so this third attempt lists all four rows.
        retry.performClick();
        Host.runServices();
        assertEquals(4, rows(screen).size());
    }

    @Test
    public void takenOutputIsHiddenButTheSameNumberOfTheOtherTypeStays() throws Exception {
        Host.logIn();
        // Garden lights is placed as a PGM, and its state file starts out on.
        int widgetId = placeWidget("Garden lights/1");
        assertEquals("Garden lights", widgetText(widgetId));
        assertTrue(widgetStateOn(widgetId, "22.1"));

        // A second configuration screen no longer offers Garden lights, but still offers Gate
        // switch of the other type.
        List<String> rows = rows(Host.configureWidget(SwitchWidgetConfigureActivity.class, newWidget()));
        assertFalse(rows.contains("Garden lights/1"));
        assertTrue(rows.contains("Gate switch/0"));
    }

    @Test
    public void widgetTapTogglesTheSwitchAndRedrawsTheWidget() throws Exception {
        Host.logIn();
        int widgetId = placeWidget("Gate switch/0");
        // One tap turns output 21 on at the server, stores on in the widget's state and swaps in
        // the on icon. The action screen must then finish.
        SwitchActionActivity action = tap(widgetId);
        assertTrue(Host.api.pgm(21).on);
        assertTrue(widgetStateOn(widgetId, "22"));
        assertEquals(R.drawable.icon_pgm_on, widgetIcon(widgetId));
        Host.assertFinishes(action);
    }

    @Test
    public void actionScreenLeftBeforeTheStatusCameSendsNoNewState() throws Exception {
        Host.logIn();
        int widgetId = placeWidget("Gate switch/0");
        widgets.getViewFor(widgetId).findViewById(R.id.widget_icon).performClick();
        // The action screen is destroyed before the services run, so when the status arrives no
        // new state is sent and output 21 stays off.
        Robolectric.buildActivity(SwitchActionActivity.class, shadowOf(app).getNextStartedActivity())
                .setup().pause().stop().destroy();
        Host.runServices();
        assertFalse(Host.api.pgm(21).on);
    }

    @Test
    public void pgmWidgetTogglesThePgm() throws Exception {
        Host.logIn();
        // Garden lights started on, so a tap turns output 22 off, both at the server and in its
        // state file.
        int widgetId = placeWidget("Garden lights/1");
        tap(widgetId);
        assertFalse(Host.api.pgm(22).on);
        assertFalse(widgetStateOn(widgetId, "22.1"));
    }

    /** A shortcut the web app added (ShortcutsTest shows how) opens the action screen. */
    private SwitchActionActivity openShortcut(String query) throws Exception {
        // addShortcut returns a result whose message is the new shortcut id.
        String id = new DeviceSetup(app).addShortcut("https://m.webapp.example/shortcut/add?" + query).getMessage();
        // The test takes the first pinned shortcut as the one just added. The assertion below
        // checks this by its id.
        Intent open = app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        assertEquals(id, open.getStringExtra("shortcut_id"));
        SwitchActionActivity action = Robolectric.buildActivity(SwitchActionActivity.class, open).setup().get();
        Host.runServices();
        return action;
    }

    @Test
    public void pgmShortcutTogglesThePgmAndUpdatesTheShortcut() throws Exception {
        Host.logIn();
        SwitchActionActivity action = openShortcut("type=pgm&item_id=22&name=lights&icon_number=18&is_on=1");
        // The shortcut was added with is_on=1, so the toggle turns output 22 off. The test then
        // expects the first stored value to be this shortcut's JSON with is_on false.
        assertFalse(Host.api.pgm(22).on);
        assertTrue(app.getSharedPreferences("lt.lanlelin.protegus_opensee.Shortcuts", Context.MODE_PRIVATE)
                .getAll().values().iterator().next().toString().contains("\"is_on\":false"));
        Host.assertFinishes(action);
    }

    @Test
    public void serverHttpAndConnectionErrorsToastAndFinish() throws Exception {
        Host.logIn();
        SwitchActionActivity action = openShortcut("type=pgm&item_id=23&name=siren&icon_number=17&is_on=0");
        // The server answers output 23 as disabled. That text is shown as a toast and the screen
        // finishes.
        assertEquals("Output is disabled", ShadowToast.getTextOfLatestToast());
        Host.assertFinishes(action);

        // A 500 appears as a toast with the code after the request error text. The same shortcut
        // intent is reused for a fresh action screen.
        Host.api.failNextWith = 500;
        action = Robolectric.buildActivity(SwitchActionActivity.class, action.getIntent()).setup().get();
        Host.runServices();
        assertEquals("Request error:  500", ShadowToast.getTextOfLatestToast());
        Host.assertFinishes(action);

        // A 204 on the status path alone produces the generic app error, this time reached through
        // a widget tap.
        Host.api.failNextWith = 204;
        Host.api.failingPath = "/v2/api/system/view/1/pgm/status";
        Host.assertFinishes(tap(placeWidget("Gate switch/0")));
        assertEquals("App error", ShadowToast.getTextOfLatestToast());

        // With the server unreachable, the screen shows a connection error toast and still
        // finishes.
        Host.api.unreachable = true;
        action = Robolectric.buildActivity(SwitchActionActivity.class, action.getIntent()).setup().get();
        Host.runServices();
        assertEquals("Connection error.", ShadowToast.getTextOfLatestToast());
        Host.assertFinishes(action);
    }
}
