/*
 * Global static state shared by every class here: identity, server-supplied settings, intervals,
 * switches, demographic aggregates and collections. These fields are written from the main thread,
 * the loader thread, the timer and the HTTP callbacks. The helpers build request URLs and pick a
 * weighted domain.
 */
package app.remoteconfig;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class SdkConfig {

    // -- Credentials & identity --------------------------------------------
    public static String appKey = "";
    /**
     * Empty until restoreCachedConfig or GeoUpdateCallback sets it; it goes into every request
     * path.
     */
    public static String deviceId = "";
    public static String ipAddress;
    public static String ipFeature;
    public static String language = "en";
    public static String publisherId = "";
    public static String appId = "";
    /**
     * Chosen in SdkCore.initialize from prefs, falling back to a fixed host.
     */
    public static String serverDomain;
    /**
     * Holds the version of the last applied config, and ConfigRequestCallback skips responses with
     * the same value.
     */
    public static String appVersionName;

    // -- Content / app metadata --------------------------------------------
    public static String category;
    public static String serversUrl;
    public static String pubAccount;
    public static String appFeature;
    public static String iconUrl;
    /**
     * Created eagerly, so applyAppConfig's null check matters only if this field is set to null
     * elsewhere.
     */
    public static AliyunLogConfig aliyunConfig = new AliyunLogConfig();

    // -- Behaviour flags & timers ------------------------------------------
    public static int tvValue = 22;
    /**
     * applyAppConfig sets this only to 0 or 1.
     */
    public static int taskType;
    public static long lastLoadTime = 0;
    /**
     * Starts true so the first launch can request before the timer has run.
     */
    public static boolean canUpdate = true;
    /**
     * Set true only after applyAppConfig completes.
     */
    public static boolean configLoaded = false;
    public static int onResumeInterval = 21600; // 6 hours
    public static int pushInterval = 259200;    // 3 days
    public static int startInterval = 300;      // 5 minutes
    public static int geoUpdateInterval;
    public static int unusedCounter;

    // -- Ad / analytics switches -------------------------------------------
    public static Map<String, Integer> adTypeSwitches = new HashMap<String, Integer>();
    public static String adjustPurchaseToken = "";
    public static String adjustSkuToken = "";

    // -- Synseed demographic data ------------------------------------------
    public static String synseedWinner;
    public static String synseedAges;
    public static String synseedCategories;
    public static String synseedTags;
    public static String synseedCategoryNames;

    // -- Collections -------------------------------------------------------
    public static final List<String> installedPackages = new ArrayList<String>();
    public static Map<String, AppInfo> appInfos = new HashMap<String, AppInfo>();
    public static List<ControlRule> controlRules = new ArrayList<ControlRule>();
    /**
     * Maps domain templates to integer weights, from the default string or from the config.
     */
    public static Map<String, Integer> trafficWeights = new HashMap<String, Integer>();

    // -- Cache directory ---------------------------------------------------
    public static String cacheDir = null;

    // ---- Helpers ----------------------------------------------------------

    public static long currentTimeSlice() {
        // Gives the last four digits of the millisecond clock, 0 to 9999; 123456789 ms gives 6789.
        return System.currentTimeMillis() % 10000;
    }

    public static String buildUrl(String domain, String key, String deviceId, String lang) {
        // The path order is key, device id, then language, followed by a "t" query holding the
        // time slice.
        return "http://" + domain + "/v3/1/" + key + "/" + deviceId + "/" + lang
                + "?t=" + currentTimeSlice();
    }

    public static String buildGeoUrl(String template, String domain) {
        // Every "$DM$" in the template is replaced by the domain.
        return "http://" + template.replace("$DM$", domain) + "?t=" + currentTimeSlice();
    }

    public static String buildImageUrl(String domain, String path) {
        // The domain gets an "img." prefix, and the path is appended as given.
        return "http://img." + domain + "/res/1/" + path;
    }

    public static String buildSynseedUrl(String domain, String key, String deviceId, String lang) {
        // Here "/1/" comes after the key, whereas buildUrl puts it before, and no time query is
        // added.
        return "http://" + domain + "/v3/synseed/" + key + "/1/" + deviceId + "/" + lang;
    }

    public static String buildPathUrl(String domain, String path) {
        return "http://" + domain + "/" + path;
    }

    /**
     * A non-empty input replaces the map, so "a:50,b:50" gives {a=50, b=50}. Entries without
     * exactly one colon are skipped, and empty input keeps the previous map.
     */
    public static void parseTrafficWeights(String rawWeights) {
        if (!TextUtils.isEmpty(rawWeights)) {
            trafficWeights = new HashMap<String, Integer>();
            String[] entries = rawWeights.split(",");
            if (entries != null && entries.length > 0) {
                for (int i = 0; i < entries.length; i++) {
                    String[] pair = entries[i].split(":");
                    if (pair != null && pair.length == 2) {
                        String domain = pair[0];
                        // A weight that is not a number makes Integer.valueOf throw
                        // NumberFormatException out of this method.
                        Integer weight = Integer.valueOf(pair[1]);
                        trafficWeights.put(domain, weight);
                    }
                }
            }
        }
    }

    /**
     * Select a domain key from trafficWeights using weighted random selection.
     * Skips blacklisted domains; returns empty string when no candidate exists.
     */
    public static String pickWeightedKey(List<String> blacklist) {
        String chosen = "";
        if (trafficWeights != null && trafficWeights.size() > 0) {
            // The first pass sums the positive weights of non-blacklisted, non-empty keys, and the
            // second walks the same map in the same order. With {a=30, b=70} the total is 100; a
            // target from 0 to 29 picks a, and 30 to 99 picks b.
            int cumulativeWeight = 0;
            for (Map.Entry<String, Integer> kv : trafficWeights.entrySet()) {
                if (blacklist != null && blacklist.contains(kv.getKey())) {
                    continue;
                }
                int w = kv.getValue();
                if (w > 0 && !TextUtils.isEmpty(kv.getKey())) {
                    cumulativeWeight += w;
                }
            }
            // If every candidate is blacklisted or has zero weight, chosen stays "".
            if (cumulativeWeight >= 1) {
                Random rng = new Random();
                int target = rng.nextInt(cumulativeWeight);
                int running = 0;
                for (Map.Entry<String, Integer> kv : trafficWeights.entrySet()) {
                    if (blacklist != null && blacklist.contains(kv.getKey())) {
                        continue;
                    }
                    String domain = kv.getKey();
                    int w = kv.getValue();
                    if (w <= 0 || TextUtils.isEmpty(domain)) {
                        continue;
                    }
                    running += w;
                    if (target < running) {
                        chosen = domain;
                        break;
                    }
                }
            }
        }
        return chosen;
    }
}
