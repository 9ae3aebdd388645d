/*
 * Lifecycle entry points for the host app's activities. The first onActivityCreated restores the
 * cached config, then refreshes if the last successful update is at least startInterval seconds
 * old. onActivityResumed refreshes when the update is older than onResumeInterval. A refresh first
 * makes sure a country is cached through GeoLocator and then requests config. ConfigLoader fires
 * the shared readyCallback after each applied config.
 */
package app.remoteconfig;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class SdkLauncher {

    public static Activity currentActivity;
    public static ReadyCallback readyCallback;

    /**
     * Set only after initOnce returns, but initOnce catches its own exceptions, so a failed init
     * still counts as done.
     */
    private static boolean initialized = false;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void onActivityCreated(Activity activity, ReadyCallback callback) {
        currentActivity = activity;
        try {
            if (!initialized) {
                initOnce(callback);
                initialized = true;
            }
        } catch (Exception e) {
            Logger.logError("onCreate error!", e);
        }
    }

    public static void initOnce(ReadyCallback callback) {
        try {
            // Stored before the restore so that replaying the cached config already fires it.
            readyCallback = callback;
            ConfigLoader.restoreCachedConfig();
            if (SdkConfig.canUpdate) {
                long nowSeconds = System.currentTimeMillis() / 1000;
                long lastUpdate = SdkCore.prefs.getLong("update_data_time");
                // Times are in seconds: with startInterval 300 and a stored 1000, a now of 1250
                // skips the refresh and 1300 triggers it.
                if (nowSeconds - lastUpdate >= SdkConfig.startInterval) {
                    refreshIfStale();
                }
            }
        } catch (Exception e) {
            Logger.logError("init error!", e);
        }
    }

    public static void refreshIfStale() {
        updateGeo(null);
    }

    public static void updateGeo(ReadyCallback callback) {
        // A null callback keeps the one set by initOnce.
        if (callback != null) {
            readyCallback = callback;
        }

        String cachedCountry = SdkCore.prefs.getString("geo_cty");
        // With no cached "geo_cty", config is requested only after GeoLocator calls
        // GeoUpdateCallback.
        if (TextUtils.isEmpty(cachedCountry)) {
            GeoLocator.locate(new GeoUpdateCallback());
        } else {
            ConfigLoader.refreshConfig();
        }
    }

    public static void onActivityResumed(Activity activity) {
        currentActivity = activity;
        long nowSeconds = System.currentTimeMillis() / 1000;
        long stored = SdkCore.prefs.getLong("update_data_time");
        long diff = nowSeconds - stored;
        Logger.logDebug("update data time==>" + SdkConfig.onResumeInterval + ",diff==>" + diff);
        // canUpdate is not checked here; refreshConfig checks it.
        if (diff >= SdkConfig.onResumeInterval) {
            refreshIfStale();
        }
    }

    public static void onActivityStarted(Activity activity) {
    }

    public static void onActivityStopped(Activity activity) {
    }

    public static void updateGeoQuiet() {
        try {
            // Locates without a callback, so no config request follows.
            GeoLocator.locate(null);
        } catch (Exception e) {
            Logger.logError("updateGeo error", e);
        }
    }

    public static String getDeviceId() {
        return SdkConfig.deviceId;
    }

    public static String getAppVersion() {
        return CryptoUtil.getAppVersion();
    }

    public static void setDebug(boolean enabled) {
        Logger.setEnabled(enabled);
    }
}
