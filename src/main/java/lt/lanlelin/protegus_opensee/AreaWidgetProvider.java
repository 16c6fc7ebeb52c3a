/*
 * Drives a home-screen widget that shows one area's name and icon and opens AreaActionActivity
 * when tapped. The shared SwitchWidget file maps each widget id to an area under "w<id>", and a
 * per-area file named SwitchWidget.<areaId>.2 holds that area's display state. sendWidgetUpdate
 * and updateWidgetsForArea write that file and then broadcast ACTION_APPWIDGET_UPDATE back here,
 * so onUpdate calls updateWidget, which reads it and redraws. onDeleted drops the mappings and
 * clears area state that no widget shows any more.
 */
package lt.lanlelin.protegus_opensee;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.RemoteViews;

import lt.lanlelin.protegus_opensee.activities.AreaActionActivity;
import lt.lanlelin.protegus_opensee.util.NetworkUtils;

public class AreaWidgetProvider extends AppWidgetProvider {

    /**
     * RemoteViews cannot hold a live view, so DeviceSetup.applyAreaIcon draws the icon into a
     * throwaway ImageView and its bitmap is copied over. The drawable left there must be a
     * BitmapDrawable or the cast throws.
     */
    private static void setAreaIcon(RemoteViews views, boolean areaAlarmed, String iconNumber, Context context) {
        ImageView dummy = new ImageView(context);
        DeviceSetup deviceSetup = new DeviceSetup(context);
        deviceSetup.applyAreaIcon(iconNumber, areaAlarmed, false, dummy);
        views.setImageViewBitmap(R.id.area_widget_icon, ((BitmapDrawable)dummy.getDrawable()).getBitmap());
    }

    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {

        logMessage("UPDATE: Widget " + widgetId);
        SharedPreferences prefs = context.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget", Context.MODE_PRIVATE);

        // 0 is the default for an unmapped widget, such as one not yet configured; the method then
        // returns before updateAppWidget and leaves the widget as it was.
        int areaId = prefs.getInt("w" + widgetId, 0);
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.area_widget);

        if (areaId == 0) {
            return;
        }

        SharedPreferences areaPrefs = context.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget." + areaId + ".2", Context.MODE_PRIVATE);

        if (areaPrefs == null) {
            return;
        }

        String areaName = areaPrefs.getString("area_name", "N/A");
        views.setTextViewText(R.id.area_widget_name_text, areaName);
        boolean areaAlarmed = areaPrefs.getBoolean("area_alarmed", false);
        String iconNumber = areaPrefs.getString("icon_number", "0");
        boolean areaBoundToPgm = areaPrefs.getBoolean("area_bound_to_pgm", false);
        boolean pgmIsEnabled = areaPrefs.getBoolean("pgm_enabled", false);
        boolean oldAreaBoundToPgm = areaPrefs.getBoolean("old_area_bound_to_pgm", false);

        // The placeholder icon "-1" is shown when the area's output is bound but disabled, or was
        // bound before and no longer is. For example, bound=true with enabled=false gives "-1",
        // bound=false with old=true gives "-1", and bound=true with enabled=true shows the stored
        // icon number.
        if ((areaBoundToPgm) && (!pgmIsEnabled)) {
            setAreaIcon(views, areaAlarmed, "-1", context);
        } else if ((oldAreaBoundToPgm) && (!areaBoundToPgm)) {
            setAreaIcon(views, areaAlarmed, "-1", context);
        } else {
            setAreaIcon(views, areaAlarmed, iconNumber, context);
        }

        // The extras carry the stored icon number, not the placeholder, plus all three output
        // flags, so the activity sees the state the icon was chosen from.
        Intent click_intent = new Intent(context, AreaActionActivity.class);
        click_intent.putExtra("icon_number", iconNumber);
        click_intent.putExtra("widget_id", widgetId);
        click_intent.putExtra("area_alarmed", areaAlarmed);
        click_intent.putExtra("item_id", areaId);
        click_intent.putExtra("widget_type", 2);
        click_intent.putExtra("area_bound_to_pgm", areaBoundToPgm);
        click_intent.putExtra("pgm_enabled", pgmIsEnabled);
        click_intent.putExtra("old_area_bound_to_pgm", oldAreaBoundToPgm);
        click_intent.setAction("handleWidget");
        // Android matches PendingIntents while ignoring extras. With flags 0, the per-call request
        // code is what keeps this widget's intent from being served with another widget's older
        // extras, as long as the code differs.
        PendingIntent pending_click_intent = PendingIntent.getActivity(
                context, NetworkUtils.nextGlobalId(context), click_intent, 0);
        views.setOnClickPendingIntent(R.id.area_widget_icon, pending_click_intent);
        views.setOnClickPendingIntent(R.id.area_widget_name_text, pending_click_intent);

        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Writes new state into the file of the area mapped to this widget, then asks only that widget
     * to redraw. area_name and old_area_bound_to_pgm are left untouched, and the icon number is
     * stored as text, so 3 becomes "3".
     */
    public static void sendWidgetUpdate(Context context, Integer widgetId, boolean areaAlarmed, int iconNumber, boolean areaBoundToPgm, boolean pgmIsEnabled) {

        logMessage("Init update widget: " + widgetId);
        SharedPreferences mgrPrefs = context.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget", Context.MODE_PRIVATE);
        int areaId = mgrPrefs.getInt("w" + widgetId, 0);

        if (areaId == 0) {
            logMessage("Preference ID = 0");
            return;
        }
        logMessage("UPDATE_INIT: Area ID is " + areaId);

        SharedPreferences areaPrefs = context.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget." + areaId + ".2", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = areaPrefs.edit();
        editor.putBoolean("area_alarmed", areaAlarmed);
        editor.putString("icon_number", String.valueOf(iconNumber));
        editor.putBoolean("area_bound_to_pgm", areaBoundToPgm);
        editor.putBoolean("pgm_enabled", pgmIsEnabled);
        // apply updates the in-memory preferences at once, so the redraw triggered by the
        // broadcast below reads the new values before the disk write finishes.
        editor.apply();

        // An explicit intent to this class with a one-element id array, so onUpdate runs for this
        // widget alone.
        Intent update = new Intent(context, AreaWidgetProvider.class);
        update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
        context.sendBroadcast(update);
    }

    /**
     * Redraws every area widget whose per-area file records the given area under area_id, and
     * skips files that lack that key. Comparing the Integer areaId with the int foundAreaId
     * unboxes it, so values are compared, not objects.
     */
    public static void updateWidgetsForArea(Context context, Integer areaId, boolean areaAlarmed, int iconNumber, boolean areaBoundToPgm, boolean pgmIsEnabled) {

        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context.getPackageName(), AreaWidgetProvider.class.getName()));
        SharedPreferences mgrPrefs = context.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget", Context.MODE_PRIVATE);
        for (int widgetId : ids) {
            int mgrId = mgrPrefs.getInt("w" + widgetId, 0);

            if (mgrId != 0) {
                SharedPreferences areaPrefs = context.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget." + mgrId + ".2", Context.MODE_PRIVATE);
                int foundAreaId = areaPrefs.getInt("area_id", 0);
                if (foundAreaId == 0) {
                    logMessage("Nerastas area id");
                    continue;
                }
                if (foundAreaId == areaId) {
                    sendWidgetUpdate(context,
                            widgetId,
                            areaAlarmed,
                            iconNumber,
                            areaBoundToPgm,
                            pgmIsEnabled);
                }
            }
        }
    }

    /**
     * Only widgets with a non-zero mapping are cleaned up. Both "w<id>" and "w<id>_t" are removed,
     * and the whole per-area file is cleared once no other area widget shows that area.
     */
    @Override
    public void onDeleted(Context context, int[] ids) {

        logMessage("Widget deleted.");
        for (int id: ids) {
            logMessage("Widget: " + id);

            SharedPreferences prefs = context.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget", Context.MODE_PRIVATE);
            int areaId = prefs.getInt("w" + id, 0);
            if (areaId == 0) {
                continue;
            }
            SharedPreferences.Editor editor = context.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget", Context.MODE_PRIVATE).edit();
            editor.remove("w" + id);
            editor.remove("w" + id + "_t");
            editor.apply();

            boolean areaStillShown = false;
            for (int other : AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, AreaWidgetProvider.class))) {
                // The other != id guard keeps the widget being deleted from counting itself. For
                // example, if widgets 5 and 7 both map to area 12, deleting 5 finds 7 and keeps
                // the area file; deleting 7 later finds none and clears the file.
                areaStillShown |= other != id && prefs.getInt("w" + other, 0) == areaId;
            }
            if (areaStillShown) {
                continue;
            }
            SharedPreferences.Editor areaPrefs = context.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget." + areaId + ".2", Context.MODE_PRIVATE).edit();
            areaPrefs.clear();
            areaPrefs.apply();
        }
    }

    @Override
    public void onDisabled(Context context) {

    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // Redraws each requested id on its own; updateWidget skips ids with no mapping.
        for (int widgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId);
        }
    }

    private static void logMessage(String msg) {
    }
}
