/*
 * Keeps the launcher's shortcuts and the stored JSON records behind them in step. addShortcut
 * builds a record from a URL and hands a ShortcutInfo to the launcher, storing the record only
 * once the launcher accepts it. updateShortcut rewrites a record and redraws it, and forget
 * disables shortcuts and drops their records. build turns a record into a ShortcutInfo whose
 * intent opens the matching action activity, with its icon from areaBitmap or getShortcutIcon.
 * start and markShortcutSynced link the records to the server through IntentServiceSyncShortcuts.
 */
package lt.lanlelin.protegus_opensee;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lt.lanlelin.protegus_opensee.activities.AreaActionActivity;
import lt.lanlelin.protegus_opensee.activities.SwitchActionActivity;
import lt.lanlelin.protegus_opensee.response.ApiResult;
import lt.lanlelin.protegus_opensee.services.IntentServiceSyncShortcuts;
import lt.lanlelin.protegus_opensee.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen shortcuts for switches, PGMs and areas, and the icons they show. A shortcut's id is
 * "itemId|type|n", n unique per shortcut; each is stored in the "Shortcuts" preferences file
 * under its id, as JSON with type, item_id, name, icon_number, is_on (alarmed for an area),
 * enabled and synced. Shortcuts are dynamic on API 25 and pinned from API 26.
 */
public class DeviceSetup {

    /**
     * Every key in this file is a shortcut id and every value a JSON string; updateShortcut casts
     * each value to String.
     */
    private static final String SHORTCUTS = "lt.lanlelin.protegus_opensee.Shortcuts";

    private final Context context;

    public DeviceSetup(Context context) {
        this.context = context;
    }

    private SharedPreferences stored() {
        return context.getSharedPreferences(SHORTCUTS, Context.MODE_PRIVATE);
    }

    /**
     * Sends the stored shortcut ids to the server. IntentServiceSyncShortcuts marks the ones the
     * server returns through markShortcutSynced.
     */
    public void start() {
        Intent intent = new Intent(context, IntentServiceSyncShortcuts.class);
        // Only the ids are sent, taken from this file's keys, so a shortcut the launcher holds but
        // the file lacks is not included.
        intent.putExtra("shortcuts", stored().getAll().keySet().toArray(new String[0]));
        IntentServiceSyncShortcuts.start(intent, context);
    }

    /**
     * Creates a shortcut from a /shortcut/add URL. Its query names the item: type (switch, pgm or
     * area), item_id, name, icon_number and is_on (1 when on, or alarmed for an area). Returns the
     * new shortcut's id, or false with the reason.
     */
    public ApiResult addShortcut(String url) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return new ApiResult(false, "Shortcuts need Android 7.1 or later");
        }
        Uri uri = Uri.parse(url);
        String type = uri.getQueryParameter("type");
        if (!"switch".equals(type) && !"pgm".equals(type) && !"area".equals(type)) {
            return new ApiResult(false, "Unknown shortcut type " + type);
        }
        int itemId;
        // A missing item_id hands null to parseInt, which also throws NumberFormatException, so
        // both a missing and a non-numeric id return "No item_id".
        try {
            itemId = Integer.parseInt(uri.getQueryParameter("item_id"));
        } catch (NumberFormatException e) {
            return new ApiResult(false, "No item_id");
        }
        String name = uri.getQueryParameter("name");
        String iconNumber = uri.getQueryParameter("icon_number");
        // The last part comes from NetworkUtils.nextGlobalId and keeps two shortcuts of the same
        // item apart. Example: item 12 of type pgm with 7 gives "12|pgm|7".
        String id = itemId + "|" + type + "|" + NetworkUtils.nextGlobalId(context);
        try {
            // A missing or empty name becomes "<type> <itemId>", for example "area 5"; a missing
            // icon_number becomes "0"; is_on is true only for the exact string "1".
            JSONObject record = new JSONObject()
                    .put("type", type)
                    .put("item_id", itemId)
                    .put("name", name == null || name.isEmpty() ? type + " " + itemId : name)
                    .put("icon_number", iconNumber == null ? "0" : iconNumber)
                    .put("is_on", "1".equals(uri.getQueryParameter("is_on")))
                    .put("enabled", true)
                    .put("synced", false);
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            ShortcutInfo info = build(id, record);
            // From API 26, when the launcher supports pinning, a pin is requested; otherwise the
            // shortcut is added as a dynamic one. A false from either call returns before anything
            // is stored.
            boolean added = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinShortcutSupported()
                    ? manager.requestPinShortcut(info, null)
                    : manager.addDynamicShortcuts(Collections.singletonList(info));
            if (!added) {
                return new ApiResult(false, "The launcher took no shortcut");
            }
            stored().edit().putString(id, record.toString()).apply();
        } catch (JSONException e) {
            return new ApiResult(false, e.getMessage());
        }
        return new ApiResult(true, id);
    }

    /**
     * For a /shortcut/remove URL with its shortcut_id. A pinned shortcut can't be removed by the
     * app, so it is disabled with the shortcutNotAvailable text and forgotten.
     */
    public void removeShortcut(String url) {
        String id = Uri.parse(url).getQueryParameter("shortcut_id");
        // Without a shortcut_id the call does nothing.
        if (id != null) {
            forget(Collections.singletonList(id));
        }
    }

    /**
     * Stores a shortcut's new state (is_on, enabled), and its name and icon number when given,
     * then redraws it. An empty id redraws every stored shortcut from its stored state. The type
     * and item id are in the shortcut's id already.
     */
    public void updateShortcut(String shortcutId, boolean isOn, boolean enabled, String name, String iconNumber, String type, Integer itemId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        List<ShortcutInfo> infos = new ArrayList<>();
        try {
            // A null or empty id rebuilds every stored record as it stands, without changing any
            // of them.
            if (shortcutId == null || shortcutId.isEmpty()) {
                for (Map.Entry<String, ?> entry : stored().getAll().entrySet()) {
                    infos.add(build(entry.getKey(), new JSONObject((String) entry.getValue())));
                }
            } else {
                String json = stored().getString(shortcutId, null);
                // An id that is not in the file, such as one already forgotten, returns without
                // touching the launcher.
                if (json == null) {
                    return;
                }
                // is_on and enabled are always overwritten, while name and icon_number are
                // replaced only by a non-empty value, so an empty string keeps the stored one.
                JSONObject record = new JSONObject(json).put("is_on", isOn).put("enabled", enabled);
                if (name != null && !name.isEmpty()) {
                    record.put("name", name);
                }
                if (iconNumber != null && !iconNumber.isEmpty()) {
                    record.put("icon_number", iconNumber);
                }
                stored().edit().putString(shortcutId, record.toString()).apply();
                infos.add(build(shortcutId, record));
            }
        } catch (JSONException e) {
            // A record that won't parse ends the whole call before updateShortcuts, so with an
            // empty id no shortcut is redrawn.
            return;
        }
        // updateShortcuts changes only shortcuts the launcher already has; it does not add new
        // ones.
        context.getSystemService(ShortcutManager.class).updateShortcuts(infos);
    }

    public void markShortcutSynced(String shortcutId) {
        String json = stored().getString(shortcutId, null);
        // Ids the server returns that are not stored here are skipped.
        if (json == null) {
            return;
        }
        try {
            stored().edit().putString(shortcutId, new JSONObject(json).put("synced", true).toString()).apply();
        } catch (JSONException e) {
            // a stored record is always JSON
        }
    }

    /** For /user/delete/: every shortcut of the app is disabled and the stored ones cleared. */
    public void deleteUser(String url) {
        // Starts from the stored ids and adds the pinned and dynamic ones the launcher reports, so
        // shortcuts missing from the file are disabled as well; an id can appear more than once in
        // the list.
        List<String> ids = new ArrayList<>(stored().getAll().keySet());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            for (ShortcutInfo info : manager.getPinnedShortcuts()) {
                ids.add(info.getId());
            }
            for (ShortcutInfo info : manager.getDynamicShortcuts()) {
                ids.add(info.getId());
            }
        }
        forget(ids);
    }

    /**
     * Dynamic shortcuts are removed and every given id is disabled, with the shortcutNotAvailable
     * text as the message a disabled shortcut shows. The stored records are removed on every API
     * level.
     */
    private void forget(List<String> ids) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            manager.removeDynamicShortcuts(ids);
            manager.disableShortcuts(ids, AppPreferences.getInstance().getStoredString("mobileapp.errors.shortcutNotAvailable"));
        }
        SharedPreferences.Editor editor = stored().edit();
        for (String id : ids) {
            editor.remove(id);
        }
        editor.apply();
    }

    /**
     * A switch or PGM shortcut opens SwitchActionActivity, an area shortcut AreaActionActivity,
     * with the extras they read.
     */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    private ShortcutInfo build(String id, JSONObject record) throws JSONException {
        String type = record.getString("type");
        boolean area = type.equals("area");
        String iconNumber = record.getString("icon_number");
        boolean isOn = record.getBoolean("is_on");
        Intent intent = new Intent(context, area ? AreaActionActivity.class : SwitchActionActivity.class)
                .setAction("openShortcut")
                .putExtra("shortcut_id", id)
                .putExtra("icon_number", iconNumber)
                .putExtra("item_id", record.getInt("item_id"))
                .putExtra("widget_type", area ? 2 : type.equals("pgm") ? 1 : 0)
                .putExtra(area ? "area_alarmed" : "is_on", isOn);
        return new ShortcutInfo.Builder(context, id)
                .setShortLabel(record.getString("name"))
                .setIcon(area ? Icon.createWithBitmap(areaBitmap(iconNumber, isOn)) : getShortcutIcon(iconNumber, isOn))
                .setIntent(intent)
                .build();
    }

    /**
     * The switch icon downloaded into files/switch_icons/<iconNumber>/on|off/icon.png when it is
     * there, else the bundled on/off icon.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Icon getShortcutIcon(String iconNumber, boolean isOn) {
        // Example: icon number 4 and on give files/switch_icons/4/on/icon.png inside the app's
        // files directory.
        File file = new File(context.getFilesDir(), "switch_icons/" + iconNumber + (isOn ? "/on" : "/off") + "/icon.png");
        // A file that exists but fails to decode gives null, which also falls back to the bundled
        // icon.
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
        if (bitmap != null) {
            return Icon.createWithBitmap(bitmap);
        }
        // Switches and PGMs alike fall back to the PGM on and off drawables.
        return Icon.createWithResource(context, isOn ? R.drawable.icon_pgm_on : R.drawable.icon_pgm_off);
    }

    /**
     * Shows the area's icon as a BitmapDrawable: "-1" (its output disabled or unbound), alarmed,
     * or its state (0 disarmed, 1 armed, 2 stay, 3 sleep). Dimmed shows it half transparent.
     */
    public void applyAreaIcon(String iconNumber, boolean alarmed, boolean dimmed, ImageView imageView) {
        imageView.setImageDrawable(new BitmapDrawable(context.getResources(), areaBitmap(iconNumber, alarmed)));
        imageView.setAlpha(dimmed ? 0.5f : 1f);
    }

    /**
     * The checks run in a fixed order. "-1" wins over alarmed, and alarmed wins over the state;
     * any other value, "0" included, gives area_disarmed. Example: "3" gives area_sleep when not
     * alarmed and area_alarmed when alarmed.
     */
    private Bitmap areaBitmap(String iconNumber, boolean alarmed) {
        int drawable = R.drawable.area_disarmed;
        if ("-1".equals(iconNumber)) {
            drawable = R.drawable.area_disabled;
        } else if (alarmed) {
            drawable = R.drawable.area_alarmed;
        } else if ("1".equals(iconNumber)) {
            drawable = R.drawable.area_armed;
        } else if ("2".equals(iconNumber)) {
            drawable = R.drawable.area_stay;
        } else if ("3".equals(iconNumber)) {
            drawable = R.drawable.area_sleep;
        }
        return BitmapFactory.decodeResource(context.getResources(), drawable);
    }
}
