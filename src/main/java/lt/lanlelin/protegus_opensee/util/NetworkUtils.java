/*
 * Static helpers: a persistent id counter kept in shared preferences, a connectivity check through
 * the application context from AppContext, and a debug log wrapper gated by a flag.
 */
package lt.lanlelin.protegus_opensee.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lt.lanlelin.protegus_opensee.AppContext;

public class NetworkUtils {
    private static final Lock idLock = new ReentrantLock();

    /**
     * Returns the stored value plus one (1 on first use) and saves it; the lock makes each
     * read-increment-write atomic within the process, so concurrent callers get distinct ids.
     */
    public static int nextGlobalId(Context context) {
        idLock.lock();
        int id;
        try {
            id = context.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget", Context.MODE_PRIVATE)
                    .getInt("opensee_global_id", 0) + 1;
            SharedPreferences.Editor editor = context.getSharedPreferences("lt.lanlelin.protegus_opensee.SwitchWidget", Context.MODE_PRIVATE)
                    .edit();
            editor.putInt("opensee_global_id", id);
            editor.apply();
        } finally {
            idLock.unlock();
        }
        return id;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means offline; otherwise it must be both connected and available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
    }

    public static void debugLog(boolean isDeveloper, String tag, String message) {
        // Logs only when the flag is set and tag and message are both non-null; otherwise the
        // message is dropped.
        if (isDeveloper) {
            if (tag != null && message != null) {
                Log.d(tag, message);
            }
        }
    }
}
