/*
 * Keeps the app's key-value settings in one private SharedPreferences file and hands out a shared
 * instance through getInstance. Construction seeds default display strings and connection
 * settings, writing each only when its key is absent, so values stored later through
 * putStoredString or the setters survive restarts. The getters fall back to fixed defaults, an
 * empty string or 0, and the setters write through asynchronous apply calls. The instance is built
 * during class initialisation, so AppContext.getContext() must already return a usable context
 * when the class is first touched.
 */
package lt.lanlelin.protegus_opensee;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    /**
     * An instance field, so it is filled before the constructor body runs; the static INSTANCE
     * below therefore gets a ready prefs even though it is declared after this line.
     */
    private final SharedPreferences prefs = AppContext.getContext().getSharedPreferences("protegus_app_user", Context.MODE_PRIVATE);
    private static final AppPreferences INSTANCE = new AppPreferences();

    /**
     * Seeds defaults through one editor that is committed once at the end. Each key is guarded by
     * contains, so a value already present stays as it is: after
     * putStoredString("mobileapp.buttons.ok", "Okay"), getStoredString keeps returning "Okay". The
     * constructor is public, so it can run again for extra instances, which only repeats this
     * check against the same file.
     */
    public AppPreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains("mobileapp.errors.noConnection")) {
            editor.putString("mobileapp.errors.noConnection", "No internet connection");
        }
        if (!prefs.contains("general.download.started")) {
            editor.putString("general.download.started", "Downloading ...");
        }
        if (!prefs.contains("general.download.finished")) {
            editor.putString("general.download.finished", "Download complete");
        }
        if (!prefs.contains("mobileapp.errors.shortcutNotAvailable")) {
            editor.putString("mobileapp.errors.shortcutNotAvailable", "Delete this manually.");
        }
        if (!prefs.contains("mobileapp.statuses.loadingSwitches")) {
            editor.putString("mobileapp.statuses.loadingSwitches", "Loading list of switches.");
        }
        if (!prefs.contains("mobileapp.titles.switchWidgetConfigurationHeader")) {
            editor.putString("mobileapp.titles.switchWidgetConfigurationHeader", "Select the switch");
        }
        if (!prefs.contains("mobileapp.buttons.addWidget")) {
            editor.putString("mobileapp.buttons.addWidget", "Add");
        }
        if (!prefs.contains("mobileapp.errors.switchListFailed")) {
            editor.putString("mobileapp.errors.switchListFailed", "Unable to retrieve the list.");
        }
        if (!prefs.contains("mobileapp.buttons.logIn")) {
            editor.putString("mobileapp.buttons.logIn", "Log in");
        }
        if (!prefs.contains("mobileapp.errors.notLoggedIn")) {
            editor.putString("mobileapp.errors.notLoggedIn", "Not logged in.");
        }
        if (!prefs.contains("mobileapp.statuses.noSwitchesFound")) {
            editor.putString("mobileapp.statuses.noSwitchesFound", "No switches to chose from.");
        }
        if (!prefs.contains("mobileapp.errors.connectionErrorTryAgain")) {
            editor.putString("mobileapp.errors.connectionErrorTryAgain", "Connection error.");
        }
        if (!prefs.contains("mobileapp.titles.clickToExit")) {
            editor.putString("mobileapp.titles.clickToExit", "Click again to exit.");
        }
        if (!prefs.contains("mobileapp.errors.pinTooShort")) {
            editor.putString("mobileapp.errors.pinTooShort", "Incorrect PIN length. Must be 4 digits.");
        }
        if (!prefs.contains("mobileapp.statuses.loadingAreas")) {
            editor.putString("mobileapp.statuses.loadingAreas", "Loading list of areas.");
        }
        if (!prefs.contains("mobileapp.statuses.noAreasFound")) {
            editor.putString("mobileapp.statuses.noAreasFound", "No areas found.");
        }
        if (!prefs.contains("mobileapp.errors.areaListFailed")) {
            editor.putString("mobileapp.errors.areaListFailed", "Failed to load area list.");
        }
        if (!prefs.contains("mobileapp.titles.areaWidgetConfigurationHeader")) {
            editor.putString("mobileapp.titles.areaWidgetConfigurationHeader", "Choose an Area.");
        }
        if (!prefs.contains("systems.notifications.reactMessage")) {
            editor.putString("systems.notifications.reactMessage", "Do react?");
        }
        if (!prefs.contains("mobileapp.errors.requestError")) {
            editor.putString("mobileapp.errors.requestError", "Request error: ");
        }
        if (!prefs.contains("systems.titles.bypassZones")) {
            editor.putString("systems.titles.bypassZones", "Bypass zones");
        }
        if (!prefs.contains("mobileapp.errors.areaPgmDisabled")) {
            editor.putString("mobileapp.errors.areaPgmDisabled", "Output assigned to this area is no longer enabled");
        }
        if (!prefs.contains("mobileapp.errors.areaPgmUnbound")) {
            editor.putString("mobileapp.errors.areaPgmUnbound", "Output no longer assigned to this area.");
        }
        if (!prefs.contains("mobileapp.titles.locationServiceOffTitle")) {
            editor.putString("mobileapp.titles.locationServiceOffTitle", "Location");
        }
        if (!prefs.contains("mobileapp.titles.locationServiceOffText")) {
            editor.putString("mobileapp.titles.locationServiceOffText", "Location service is Off, turn it on?");
        }
        if (!prefs.contains("mobileapp.buttons.cancel")) {
            editor.putString("mobileapp.buttons.cancel", "Cancel");
        }
        if (!prefs.contains("mobileapp.buttons.ok")) {
            editor.putString("mobileapp.buttons.ok", "Ok");
        }
        if (!prefs.contains("mobileapp.errors.noBrowserFound")) {
            editor.putString("mobileapp.errors.noBrowserFound", "No app can open this link.");
        }
        if (!prefs.contains("mobileapp.errors.noPackageManager")) {
            editor.putString("mobileapp.errors.noPackageManager", "Links can't be opened on this device.");
        }
        // Addresses of the servers and the Wi-Fi module the app talks to, and the ping that tells
        // whether the phone reaches the internet.
        if (!prefs.contains("api_base_url")) {
            editor.putString("api_base_url", "https://api.alarm-service.example/");
        }
        if (!prefs.contains("icon_host")) {
            editor.putString("icon_host", "https://api.iconhost.example//");
        }
        if (!prefs.contains("status_server_host")) {
            editor.putString("status_server_host", "https://m.securitywebapp-panel.example");
        }
        if (!prefs.contains("wifi_module_host")) {
            // The port is stored as the string "80", not an int, so it has to be read with
            // getStoredString; getInt on this key would throw.
            editor.putString("wifi_module_host", "192.168.12.1");
        }
        if (!prefs.contains("wifi_module_port")) {
            editor.putString("wifi_module_port", "80");
        }
        if (!prefs.contains("ping_command")) {
            editor.putString("ping_command", "/system/bin/ping -c 1 8.8.8.8");
        }
        // apply updates memory at once and the disk in the background, so reads in this process
        // see the seeded values immediately.
        editor.apply();
    }

    /**
     * Returns the single shared instance created when the class loaded.
     */
    public static AppPreferences getInstance() {
        return INSTANCE;
    }

    /**
     * Returns an empty string when no registration id has been stored.
     */
    public String getDeviceRegistrationId() {
        return prefs.getString("device_registration_id", "");
    }

    /**
     * Yields 0 until setNotificationId has stored a value.
     */
    public int getNotificationId() {
        return prefs.getInt("notificationId", 0);
    }

    /**
     * Empty string when no previous registration id was saved.
     */
    public String getOldDeviceRegistrationId() {
        return prefs.getString("old_device_registration_id", "");
    }

    /**
     * Reads any string setting, such as the seeded message keys, and returns an empty string
     * rather than null for a missing key. A key that holds a non-string value, such as
     * notificationId, makes getString throw ClassCastException.
     */
    public String getStoredString(String key) {
        return prefs.getString(key, "");
    }

    /**
     * Each setter opens its own editor and applies one value, so the disk write is asynchronous
     * but reads see the new value at once.
     */
    public void setDeviceRegistrationId(String registrationId) {
        prefs.edit().putString("device_registration_id", registrationId).apply();
    }

    public void setGcmTokenSent(boolean set) {
        prefs.edit().putBoolean("gcm_token_sent", set).apply();
    }

    public void setNotificationId(int id) {
        prefs.edit().putInt("notificationId", id).apply();
    }

    public void setOldDeviceRegistrationId(String old_device_registration_id) {
        prefs.edit().putString("old_device_registration_id", old_device_registration_id).apply();
    }

    /**
     * Does nothing for a null key, a null value or an empty key. Any other key is overwritten,
     * including a seeded one.
     */
    public void putStoredString(String key, String value) {
        if (key == null || value == null) {
            return;
        }
        if (!key.contentEquals("")) {
            prefs.edit().putString(key, value).apply();
        }
    }
}
