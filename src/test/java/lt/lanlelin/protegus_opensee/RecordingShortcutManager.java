/*
 * Shadows the shortcut manager so that each disable call records, per shortcut id, the message it
 * was given, and then lets Robolectric disable the shortcuts as usual.
 */
package lt.lanlelin.protegus_opensee;

import android.content.pm.ShortcutManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowShortcutManager;

/** Robolectric's shortcut manager, keeping the message each disabled shortcut shows. */
@Implements(ShortcutManager.class)
public class RecordingShortcutManager extends ShadowShortcutManager {

    /**
     * Static and shared across tests; disabling the same id again overwrites its message.
     */
    static final Map<String, CharSequence> disabled = new HashMap<>();

    @Implementation
    @Override
    protected void disableShortcuts(List<String> ids, CharSequence message) {
        for (String id : ids) {
            disabled.put(id, message);
        }
        super.disableShortcuts(ids, message);
    }
}
