/*
 * Robolectric tests for area widgets: placing one through AreaWidgetConfigureActivity, then
 * tapping it to run AreaActionActivity against Host.api. Each test starts from Host.reset() and a
 * shadowed AppWidgetManager. The helpers place a widget by clicking an area row and the add
 * button, and they find views by the start of their text. They tap the widget icon, choose an
 * option or enter a PIN, and call Host.runServices() after each step before anything is checked.
 * Assertions read the server-side area fields, the widget's drawn icon and name, toasts, and the
 * stored preferences.
 */
package lt.lanlelin.protegus_opensee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;


import lt.lanlelin.protegus_opensee.activities.AreaActionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/** J9 area widget set-up and J10 area control, against the stand-in API server. */
@RunWith(RobolectricTestRunner.class)
public class AreaWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test starts from the same Host state.
        Host.reset();
        // The shadow supplies createWidget and getViewFor, which the helpers use to make widgets
        // and read their drawn views.
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }


    /** Finds the view among the children of a group whose text starts with the given one. */
    private static View withText(View view, String text) {
        // The search is depth-first in child order and returns the first view whose text starts
        // with the given text; "Dis" would match "Disarm". It returns null when nothing matches,
        // so a click on a missing label fails the test with a NullPointerException.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int placeWidget(String area) throws Exception {
        int widgetId = widgets.createWidget(AreaWidgetProvider.class, R.layout.area_widget);
        AreaWidgetConfigureActivity screen = Host.configureWidget(AreaWidgetConfigureActivity.class, widgetId);
        // The area row is selected before the add button is pressed; RESULT_OK confirms the
        // configure screen accepted the choice.
        withText(screen.findViewById(R.id.contentLayout), area).performClick();
        screen.findViewById(R.id.add_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return widgetId;
    }

    private SharedPreferences areaFile(int areaId) {
        // Area 11 maps to the file "lt.lanlelin.protegus_opensee.SwitchWidget.11.2".
        return app.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget." + areaId + ".2", Context.MODE_PRIVATE);
    }

    private int widgetIcon(int widgetId) {
        ImageView icon = widgets.getViewFor(widgetId).findViewById(R.id.area_widget_icon);
        // getCreatedFromResId gives the drawable resource the bitmap was decoded from, so it can
        // be compared with R.drawable ids.
        return shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private AreaActionActivity tap(int widgetId) throws Exception {
        // The tap only records an intent; the activity is built from that intent, because
        // Robolectric does not launch it.
        widgets.getViewFor(widgetId).findViewById(R.id.area_widget_icon).performClick();
        AreaActionActivity action = Robolectric.buildActivity(AreaActionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Host.runServices();
        return action;
    }

    private static void choose(Activity action, String label) throws Exception {
        withText(action.findViewById(R.id.areaChoices), label).performClick();
        Host.runServices();
    }

    private static void enterPin(Activity action, String pin) throws Exception {
        PinField field = action.findViewById(R.id.areaPin);
        field.setText(pin);
        // The done action submits the PIN, as the keyboard's done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Host.runServices();
    }


    @Test
    public void pickedAreaIsSavedAndDrawn() throws Exception {
        Host.logIn();
        int widgetId = placeWidget("House");
        // The widget id is stored as "w"+id in the shared SwitchWidget file, pointing to the
        // area's own file; "House" is area 11.
        assertEquals(11, app.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget", Context.MODE_PRIVATE)
                .getInt("w" + widgetId, 0));
        assertEquals(11, areaFile(11).getInt("area_id", 0));
        TextView name = widgets.getViewFor(widgetId).findViewById(R.id.area_widget_name_text);
        assertEquals("House", name.getText().toString());
        // A freshly placed House widget shows the disarmed icon.
        assertEquals(R.drawable.area_disarmed, widgetIcon(widgetId));
    }

    @Test
    public void areaWithItsOutputDisabledShowsTheDisabledIcon() throws Exception {
        Host.logIn();
        assertEquals(R.drawable.area_disabled, widgetIcon(placeWidget("Store room")));
    }

    @Test
    public void notLoggedInOffersLogIn() throws Exception {
        AreaWidgetConfigureActivity screen = Host.configureWidget(AreaWidgetConfigureActivity.class,
                widgets.createWidget(AreaWidgetProvider.class, R.layout.area_widget));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginContainer).getVisibility());
    }

    @Test
    public void listRefusedWhileLoggedInOffersARetry() throws Exception {
        Host.logIn();
        // A refused list while logged in hides the log-in block and shows the retry view. Clicking
        // it loads the list with the House row.
        Host.api.failNextWith = 200;
        AreaWidgetConfigureActivity screen = Host.configureWidget(AreaWidgetConfigureActivity.class,
                widgets.createWidget(AreaWidgetProvider.class, R.layout.area_widget));
        View retry = screen.findViewById(R.id.failureLab);
        assertEquals(View.GONE, screen.findViewById(R.id.loginContainer).getVisibility());
        assertEquals(View.VISIBLE, retry.getVisibility());

        retry.performClick();
        Host.runServices();
        assertNotNull(withText(screen.findViewById(R.id.contentLayout), "House"));
    }

    @Test
    public void removingOneOfTwoWidgetsOfAnAreaKeepsTheOther() throws Exception {
        Host.logIn();
        int first = placeWidget("House");
        int second = placeWidget("House");
        // After the first widget's deletion broadcast, the second widget of the same area must
        // still draw its name, so the shared area data survives.
        new AreaWidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        AreaWidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), second);
        TextView name = widgets.getViewFor(second).findViewById(R.id.area_widget_name_text);
        assertEquals("House", name.getText().toString());
    }

    @Test
    public void widgetTapSetsTheNewStateAndRedrawsTheWidget() throws Exception {
        Host.logIn();
        int widgetId = placeWidget("Garage");
        AreaActionActivity action = tap(widgetId);
        // Garage offers no "Stay", and "Disarm" sets it to status 0 with no PIN step.
        assertNull(withText(action.findViewById(R.id.areaChoices), "Stay"));
        choose(action, "Disarm");
        assertEquals(0, Host.api.area(12).status);
        assertEquals(R.drawable.area_disarmed, widgetIcon(widgetId));
        Host.assertFinishes(action);
    }

    @Test
    public void shortPinIsRefusedAndFailedZonesAreBypassedBeforeArming() throws Exception {
        Host.logIn();
        int widgetId = placeWidget("House");
        AreaActionActivity action = tap(widgetId);
        choose(action, "Arm");
        // A two-digit PIN is refused with a toast and leaves area 11 at status 0. "1234" then
        // leads to the bypass prompt, and "Ok" bypasses the first zone and arms the area (status
        // 1).
        enterPin(action, "12");
        assertEquals("Incorrect PIN length. Must be 4 digits.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Host.api.area(11).status);

        enterPin(action, "1234");
        assertEquals("Bypass zones", ((TextView) action.findViewById(R.id.areaMessage)).getText().toString());
        choose(action, "Ok");
        assertTrue(Host.api.area(11).zones.get(0).bypassed);
        assertEquals(1, Host.api.area(11).status);
        assertEquals(R.drawable.area_armed, widgetIcon(widgetId));
    }

    @Test
    public void alarmedAreaThatCanReactAsksToReact() throws Exception {
        Host.logIn();
        int widgetId = placeWidget("Office");
        AreaActionActivity action = tap(widgetId);
        // Office (area 13) is alarmed; accepting the react prompt clears the alarm and draws the
        // armed icon.
        assertEquals("Do react?", ((TextView) action.findViewById(R.id.areaMessage)).getText().toString());
        choose(action, "Ok");
        assertFalse(Host.api.area(13).alarmed);
        assertEquals(R.drawable.area_armed, widgetIcon(widgetId));
    }

    @Test
    public void disabledAndUnboundOutputsAreRefused() throws Exception {
        Host.logIn();
        // Store room's output is disabled, so the tap toasts and finishes. Garage's binding is
        // then set to 0 after placing, and the tap toasts, finishes and redraws the widget
        // disabled.
        Host.assertFinishes(tap(placeWidget("Store room")));
        assertEquals("Output assigned to this area is no longer enabled", ShadowToast.getTextOfLatestToast());

        int garage = placeWidget("Garage");
        Host.api.area(12).boundToPgm = 0;
        Host.assertFinishes(tap(garage));
        assertEquals("Output no longer assigned to this area.", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.area_disabled, widgetIcon(garage));
    }

    @Test
    public void serverHttpAndConnectionErrorsToastAndFinish() throws Exception {
        Host.logIn();
        int widgetId = placeWidget("House");
        AreaActionActivity action = tap(widgetId);
        choose(action, "Disarm");
        // Each failure ends the action screen with its own toast: "9999" gives a wrong-PIN reply,
        // 500 fails the tap itself, 204 fails the PIN submission, and an unreachable server fails
        // the tap.
        enterPin(action, "9999");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        Host.assertFinishes(action);

        Host.api.failNextWith = 500;
        Host.assertFinishes(tap(widgetId));
        assertEquals("Request error:  500", ShadowToast.getTextOfLatestToast());

        action = tap(widgetId);
        choose(action, "Disarm");
        Host.api.failNextWith = 204;
        enterPin(action, "1234");
        assertEquals("App error", ShadowToast.getTextOfLatestToast());
        Host.assertFinishes(action);

        Host.api.unreachable = true;
        Host.assertFinishes(tap(widgetId));
        assertEquals("Connection error.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void areaShortcutOpensTheAreaScreenAndUpdatesTheShortcut() throws Exception {
        Host.logIn();
        // A Garage shortcut is added with name "garage" and icon 1. After disarming through it,
        // the stored shortcut JSON must hold name "Garage" and icon_number "0".
        new DeviceSetup(app).addShortcut("https://m.webapp.example/shortcut/add?type=area&item_id=12&name=garage&icon_number=1");
        Intent open = app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        AreaActionActivity action = Robolectric.buildActivity(AreaActionActivity.class, open).setup().get();
        Host.runServices();
        choose(action, "Disarm");
        assertEquals(0, Host.api.area(12).status);
        String stored = app.getSharedPreferences("lt.lanlelin.protegus_opensee.Shortcuts", Context.MODE_PRIVATE)
                .getAll().values().iterator().next().toString();
        assertTrue(stored, stored.contains("\"icon_number\":\"0\"") && stored.contains("\"name\":\"Garage\""));
    }
}
