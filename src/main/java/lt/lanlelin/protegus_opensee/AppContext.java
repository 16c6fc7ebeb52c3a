/*
 * Application subclass that keeps a single static reference to itself, set in onCreate, and holds
 * plain boolean flags that activities, the main fragment and the services read and set. The flags
 * are page loaded, in background, activity running, session active and device id sent. isLoggedIn
 * is not a flag; it is worked out each time from the stored session token.
 */
package lt.lanlelin.protegus_opensee;

import android.app.Application;
import android.content.Context;

/**
 * The application. Holds the app-wide run state that activities, the main fragment and the
 * services share.
 */
public class AppContext extends Application {

    /**
     * Null until onCreate runs; getContext and getInstance both return it, so neither gives a
     * usable value before the application is created.
     */
    private static AppContext instance;

    private boolean pageLoaded = false;
    private boolean inBackground = false;
    private boolean activityRunning = false;
    private boolean sessionActive = false;
    private boolean deviceIdSent = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static AppContext getInstance() {
        return instance;
    }

    /**
     * The web app hands its session token over through jsi.onNewToken, so a stored token means
     * a user is logged in.
     */
    public boolean isLoggedIn() {
        // Any non-empty stored angular_token counts as logged in, and an empty one as logged out.
        return !AppPreferences.getInstance().getStoredString("angular_token").isEmpty();
    }

    public boolean isPageLoaded() {
        return pageLoaded;
    }

    public void setPageLoaded(boolean pageLoaded) {
        this.pageLoaded = pageLoaded;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public void setActivityRunning(boolean activityRunning) {
        this.activityRunning = activityRunning;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public boolean isDeviceIdSent() {
        return deviceIdSent;
    }

    public void setDeviceIdSent(boolean deviceIdSent) {
        this.deviceIdSent = deviceIdSent;
    }
}
