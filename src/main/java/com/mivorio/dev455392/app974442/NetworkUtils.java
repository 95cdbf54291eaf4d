package com.mivorio.dev455392.app974442;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

/**
 * Network state and the cache's download settings. Its callers pass no Context, so
 * AudioCacheService hands it the application context when it is created.
 */
public final class NetworkUtils {

    private static Context appContext;

    private NetworkUtils() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    static Context getContext() {
        return appContext;
    }

    public static boolean isConnected() {
        if (appContext == null) return false;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Whether the cached flags are checked against the files on storage (setting "cache_sync",
     * on by default).
     */
    public static boolean isCacheSyncEnabled() {
        return getSetting("cache_sync");
    }

    /**
     * Whether queued downloads start by themselves (setting "auto_download", on by default).
     */
    public static boolean isAutoDownloadEnabled() {
        return getSetting("auto_download");
    }

    private static boolean getSetting(String key) {
        return appContext == null || PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(key, true);
    }
}
