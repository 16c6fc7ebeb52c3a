package lt.lanlelin.protegus_opensee;

import android.content.Context;
import android.graphics.drawable.Icon;
import android.widget.ImageView;

import lt.lanlelin.protegus_opensee.response.ApiResult;

/**
 * Home screen shortcuts for switches, PGMs and areas, and the icons they show.
 */
public class DeviceSetup {

    private final Context context;

    public DeviceSetup(Context context) {
        this.context = context;
    }

    public void start() {
    }

    public ApiResult addShortcut(String url) {
        return new ApiResult(false, "");
    }

    public void removeShortcut(String url) {
    }

    public void updateShortcut(String shortcutId, boolean isOn, boolean enabled, String name, String iconNumber, String type, Integer itemId) {
    }

    public void markShortcutSynced(String shortcutId) {
    }

    public void deleteUser(String url) {
    }

    public Icon getShortcutIcon(String iconNumber, boolean isOn) {
        return Icon.createWithResource(context, isOn ? R.drawable.icon_pgm_on : R.drawable.icon_pgm_off);
    }

    public void applyAreaIcon(String iconNumber, boolean alarmed, boolean flag, ImageView imageView) {
    }
}
