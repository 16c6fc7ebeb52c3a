/*
 * Drives a home-screen widget that shows a named on/off switch with an icon and opens
 * SwitchActionActivity when tapped. One preferences file maps each widget id to an item id (key
 * "w<id>") and a type (key "w<id>_t"). The type picks a per-item preferences file that holds the
 * name, state, icon number and program id. updateWidgetsForProgram finds every placed widget whose
 * stored program id matches and hands it to saveStateAndUpdate, which writes the new state and
 * broadcasts an update. That broadcast reaches onUpdate, which redraws each widget through
 * updateWidget, and onDeleted removes the mapping and clears the item file.
 */
package lt.lanlelin.protegus_opensee;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.widget.RemoteViews;

import java.io.File;

import lt.lanlelin.protegus_opensee.activities.SwitchActionActivity;
import lt.lanlelin.protegus_opensee.util.NetworkUtils;

/**
 * Implementation of App Widget functionality.
 */
public class SwitchWidget extends AppWidgetProvider {

    /**
     * Prefers a custom PNG at files/switch_icons/<iconNumber>/on or off/icon.png. Below API 23
     * (setImageViewIcon needs Icon), when the directory or file is missing, or when decoding
     * yields null, it falls back to the bundled drawables. For example, iconNumber "3" with isOn
     * false reads switch_icons/3/off/icon.png.
     */
    private static void applyWidgetIcon(RemoteViews views, boolean isOn, String iconNumber, Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            File dir = new File(context.getFilesDir() + "/switch_icons/" + iconNumber);
            if(dir.exists() && dir.isDirectory()) {
                File img = new File(dir.getPath() + (isOn ? "/on" : "/off") + "/icon.png");
                if(img.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(img.getPath());
                    if(bmp != null) {
                        views.setImageViewIcon(R.id.widget_icon, Icon.createWithBitmap(bmp));
                        // Returning here keeps the fallback below from overwriting the custom
                        // bitmap.
                        return;
                    }
                }
            }
        }
        if (isOn) {
            views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_on);
        } else {
            views.setImageViewResource(R.id.widget_icon, R.drawable.icon_pgm_off);
        }
    }

    /**
     * Returns without calling updateAppWidget when the widget has no mapping or its type is
     * neither 0 nor 1, so the widget keeps whatever it last showed.
     */
    static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        log("UPDATE: Widget " + appWidgetId);
        SharedPreferences idsPreferences = context.getSharedPreferences(SwitchWidget.class.getName(), Context.MODE_PRIVATE);
        // 0 is the default for an absent key and marks an unconfigured widget.
        final int itemId = idsPreferences.getInt("w" + appWidgetId, 0);
        int type = idsPreferences.getInt("w" + appWidgetId + "_t", 0);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.switch_widget);
        if(itemId == 0)
            return;
        SharedPreferences settings = null;
        if(type == 0) {
            // The type 0 file is the class name plus ".<itemId>", while type 1 also appends ".1".
            // Item 5 of type 1 therefore uses "<class>.5.1", separate from the type 0 file of item
            // 5.
            settings = context.getSharedPreferences(SwitchWidget.class.getName() + "." + itemId, Context.MODE_PRIVATE);
        }else if(type == 1) {
            settings = context.getSharedPreferences(SwitchWidget.class.getName() + "." + itemId+"."+type, Context.MODE_PRIVATE);
        }
        if(settings == null)
            return;
        views.setTextViewText(R.id.appwidget_text, settings.getString("switch_name", "N/A"));
        // A never-saved item shows as off with icon "0", so it gets the bundled drawables unless a
        // switch_icons/0 directory exists.
        final boolean isSet = settings.getBoolean("pgm_state", false);
        final String iconNumber = settings.getString("icon_number", "0");
        applyWidgetIcon(views, isSet, iconNumber, context);
        // The extras give the activity the widget, item, type, current state and icon it acts on.
        Intent intent = new Intent(context, SwitchActionActivity.class);
        intent.putExtra("icon_number", iconNumber);
        intent.putExtra("widget_id", appWidgetId);
        intent.putExtra("is_on", isSet);
        intent.putExtra("item_id", itemId);
        intent.putExtra("widget_type", type);
        intent.setAction("handleWidget");
        // Each call takes a request code from NetworkUtils.nextGlobalId; PendingIntents whose
        // request codes differ are not matched as the same one, so each keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NetworkUtils.nextGlobalId(context), intent, 0);
        // The icon and the label share one intent, so tapping either does the same thing.
        views.setOnClickPendingIntent(R.id.widget_icon, pendingIntent);
        views.setOnClickPendingIntent(R.id.appwidget_text, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Writes the new state into the widget's item file, then broadcasts ACTION_APPWIDGET_UPDATE
     * for this one widget id. For a type other than 0 or 1 nothing is written, but the broadcast
     * is still sent.
     */
    public static void saveStateAndUpdate(Context ctx, Integer appWidgetId, boolean isOn, int iconNumber) {
        log("Init update widget: " + appWidgetId);
        SharedPreferences idsPreferences = ctx.getSharedPreferences(SwitchWidget.class.getName(), Context.MODE_PRIVATE);
        final int itemId = idsPreferences.getInt("w" + appWidgetId, 0);
        int type = idsPreferences.getInt("w" + appWidgetId + "_t", 0);
        if(itemId == 0)
            log("Preference ID = 0");
        else {
            log("UPDATE_INIT: Switch ID is "+itemId);
            if(type == 0) {
                SharedPreferences.Editor editor = ctx.getSharedPreferences(SwitchWidget.class.getName() + "." + itemId, Context.MODE_PRIVATE).edit();
                editor.putBoolean("pgm_state", isOn);
                // Stored as a string because updateWidget reads it back with getString.
                editor.putString("icon_number", String.valueOf(iconNumber));
                // apply updates the in-memory copy at once, so updateWidget in this process reads
                // the new values even before the disk write ends.
                editor.apply();
            }else if(type == 1) {
                SharedPreferences.Editor editor = ctx.getSharedPreferences(SwitchWidget.class.getName() + "." + itemId+"."+type, Context.MODE_PRIVATE).edit();
                editor.putBoolean("pgm_state", isOn);
                editor.putString("icon_number", String.valueOf(iconNumber));
                editor.apply();
            }
            Intent intent = new Intent(ctx, SwitchWidget.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // onUpdate receives the ids from EXTRA_APPWIDGET_IDS as its appWidgetIds.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
            ctx.sendBroadcast(intent);
        }
    }

    /**
     * Checks every placed instance of this provider, and more than one widget may match the same
     * pgmId. pgmId is unboxed at the comparison, so a null value throws once a widget with a
     * nonzero pgm_id is reached.
     */
    public static void updateWidgetsForProgram(Context ctx, Integer pgmId, boolean isOn, int iconNumber) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(ctx.getPackageName(), SwitchWidget.class.getName()));
        SharedPreferences idsPreferences = ctx.getSharedPreferences(SwitchWidget.class.getName(), Context.MODE_PRIVATE);
        for (int appWidgetId : appWidgetIds) {
            final int itemId = idsPreferences.getInt("w" + appWidgetId, 0);
            int type = idsPreferences.getInt("w" + appWidgetId + "_t", 0);
            // Unconfigured widgets are skipped.
            if(itemId == 0)
                continue;
            if(type == 0) {
                SharedPreferences settings = ctx.getSharedPreferences(SwitchWidget.class.getName() + "." + itemId, Context.MODE_PRIVATE);
                int id = settings.getInt("pgm_id", 0);
                // A pgm_id of 0 counts as not found, so no program id 0 can ever match.
                if(id == 0)
                    log("Nerastas pgm id");
                else if(id == pgmId) {
                    SwitchWidget.saveStateAndUpdate(ctx, appWidgetId, isOn, iconNumber);
                }
            }else if(type == 1) {
                SharedPreferences settings = ctx.getSharedPreferences(SwitchWidget.class.getName() + "." + itemId +"."+type, Context.MODE_PRIVATE);
                int id = settings.getInt("pgm_id", 0);
                if(id == 0)
                    log("Nerastas pgm id");
                else if(id == pgmId) {
                    SwitchWidget.saveStateAndUpdate(ctx, appWidgetId, isOn, iconNumber);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is redrawn on its own, and ids without a mapping are left as they are.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        log("Widget deleted.");
        for (int appWidgetId : appWidgetIds) {
            log("Widget: " + appWidgetId);
            // When the user deletes the widget, delete the preference associated with it.
            SharedPreferences idsPreferences = context.getSharedPreferences(SwitchWidget.class.getName(), Context.MODE_PRIVATE);
            // Both lookups happen before the mapping keys are removed below, because the item
            // file's name is built from them.
            final int itemId = idsPreferences.getInt("w" + appWidgetId, 0);
            int type = idsPreferences.getInt("w" + appWidgetId + "_t", 0);
            // With no mapping there is nothing to remove, so the widget id is skipped.
            if(itemId != 0) {
                SharedPreferences.Editor editor = context.getSharedPreferences(SwitchWidget.class.getName(), Context.MODE_PRIVATE).edit();
                editor.remove("w" + appWidgetId);
                editor.remove("w" + appWidgetId + "_t");
                editor.apply();
                if(type == 0) {
                    SharedPreferences.Editor itemEditor = context.getSharedPreferences(SwitchWidget.class.getName() + "." + itemId, Context.MODE_PRIVATE).edit();
                    // clear empties every key in the item file, though the file itself remains.
                    itemEditor.clear();
                    itemEditor.apply();
                }else if(type == 1) {
                    SharedPreferences.Editor itemEditor = context.getSharedPreferences(SwitchWidget.class.getName() + "." + itemId+"."+type, Context.MODE_PRIVATE).edit();
                    itemEditor.clear();
                    itemEditor.apply();
                }
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Like onDisabled, this only calls log, which does nothing.
        log("Widget enabled");
    }

    @Override
    public void onDisabled(Context context) {
        log("Widget disabled");
    }

    // Logging is disabled in this build.
    private static void log(String msg) {
    }
}
