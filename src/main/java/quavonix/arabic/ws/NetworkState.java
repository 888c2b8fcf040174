/*
 * Static checks for the cache: whether a network is connected, whether external storage is
 * readable, and whether a download may start. init must run once with any Context before the
 * network checks mean anything. Storage state needs no context, so isCacheAvailable works before
 * init.
 */
package quavonix.arabic.ws;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/** Network and storage state for the cache. */
public final class NetworkState {

    /**
     * Only the application context is kept, so this static field holds no screen alive.
     */
    private static Context appContext;

    private NetworkState() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** The active network is connected; true while {@link #init} has not run. */
    public static boolean isAvailable() {
        if (appContext == null) {
            return true;
        }
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** External storage can be read. */
    public static boolean isCacheAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Downloads are allowed on Wi-Fi only. */
    public static boolean isDownloadAllowed() {
        if (appContext == null) {
            // Before init, no download is ever allowed.
            return false;
        }
        NetworkInfo info = activeNetwork();
        // A connected mobile network gives false; only a connected Wi-Fi network passes.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
