/*
 * Turns remote configuration into the static fields of SdkConfig. At start, restoreCachedConfig
 * loads identity values and the last saved responses from prefs. refreshConfig then, when the
 * network allows, requests both the demographic list and the main config, whose callbacks feed
 * applySynseedInfos and applyReceivedConfig. applyAppConfig parses the "cfg" object, overwrites
 * SdkConfig fields, saves the raw body as "last_app_data", sets configLoaded and fires
 * SdkLauncher.readyCallback. applySynseedInfos matches the packages the server lists against
 * installedPackages, so its result depends on AppListLoader having filled that list first.
 */
package app.remoteconfig;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigLoader {

    /**
     * Entry point for the response callbacks; the body must already be decrypted JSON text.
     */
    static void applyReceivedConfig(String responseBody) {
        applyAppConfig(responseBody);
    }

    public static void restoreCachedConfig() {
        // Identity values are set before any network call, so the URL builders have a device id
        // and a language.
        SdkConfig.deviceId = CryptoUtil.getDeviceId();
        SdkConfig.ipAddress = SdkCore.prefs.getString("ip");
        SdkConfig.ipFeature = SdkCore.prefs.getString("ipfeature");
        SdkConfig.language = CryptoUtil.getLanguage();

        // A cached publisher id overrides the default only when non-empty; applyAppConfig below
        // may replace it again.
        String cachedPubId = SdkCore.prefs.getString("pubid");
        if (!TextUtils.isEmpty(cachedPubId)) {
            SdkConfig.publisherId = cachedPubId;
        }

        // Default weights: two templates at 50 each, where "$DM$" is later replaced by a domain in
        // buildGeoUrl. A cached config that carries "adtype_ctrl.geo_update_url" replaces them.
        SdkConfig.parseTrafficWeights("geo.$DM$/g:50,g.$DM$/g:50");

        try {
            // Demographic data is applied before the app config. Both come from prefs; when they
            // are empty, applySynseedInfos returns at once and applyAppConfig is skipped.
            applySynseedInfos(SdkCore.prefs.getString("last_app_info"));
            String appData = SdkCore.prefs.getString("last_app_data");
            if (!TextUtils.isEmpty(appData)) {
                applyAppConfig(appData);
            }
        } catch (Exception e) {
            Logger.logError("appData error", e);
        }
    }

    public static void refreshConfig() {
        // canUpdate is set by AppListLoader at start and by UpdateTimerTask every five seconds;
        // while it is false no request is sent.
        if (SdkConfig.canUpdate) {
            requestSynseedInfos();
            Log.d("SDK_3169", "init update data");
            String url = SdkConfig.buildUrl(
                    SdkConfig.serverDomain, SdkConfig.appKey,
                    SdkConfig.deviceId, SdkConfig.language);
            // The response arrives asynchronously in ConfigRequestCallback, which then calls
            // either fetchTestConfig or applyReceivedConfig.
            HttpClient.send(url, new ConfigRequestCallback());
        }
    }

    static void fetchTestConfig() {
        // Uses the same path layout as refreshConfig but a fixed test host. Its response goes to
        // ConfigUpdateCallback, which applies it without a version check.
        String url = SdkConfig.buildUrl(
                "t.sdk-config.example", SdkConfig.appKey,
                SdkConfig.deviceId, SdkConfig.language);
        HttpClient.send(url, new ConfigUpdateCallback());
    }

    static boolean isTestDevice(JSONArray testIds) {
        // The identifier is a name-based UUID of the device serial, so it stays the same across
        // runs for the same serial. With a null serial a random UUID is hashed instead, which
        // gives a new value on every call.
        String deviceSerial = Build.SERIAL;
        if (deviceSerial == null) deviceSerial = UUID.randomUUID().toString();
        final String testIdentifier = UUID.nameUUIDFromBytes(deviceSerial.getBytes()).toString();
        // The identifier is logged so it can be read from logcat and entered in the server's
        // "testid" list.
        Log.i("SDK_3169", "app testid = " + testIdentifier);

        if (testIds == null || testIds.length() == 0) return false;

        for (int i = 0; i < testIds.length(); i++) {
            JSONObject entry = testIds.optJSONObject(i);
            // Entries whose "switch" is not 1 are ignored; optInt gives 0 for a missing key.
            if (entry.optInt("switch") == 1) {
                String registeredId = entry.optString("id");
                if (testIdentifier.equals(registeredId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a map keyed by "name". A duplicate name keeps the last entry, and a missing name
     * gives the key "" because optString defaults to an empty string.
     */
    private static Map<String, AppInfo> parseAppInfos(JSONArray appInfoArray) {
        Map<String, AppInfo> infos = new HashMap<String, AppInfo>();
        if (appInfoArray != null && appInfoArray.length() != 0) {
            try {
                for (int i = 0; i < appInfoArray.length(); i++) {
                    JSONObject item = (JSONObject) appInfoArray.get(i);
                    AppInfo info = new AppInfo();
                    info.name = item.optString("name");
                    info.pkgName = item.optString("pkgname");
                    info.uri = item.optString("uri");
                    info.webUrl = item.optString("weburl");
                    infos.put(info.name, info);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return infos;
    }

    /**
     * Null input gives an empty list, so controlRules is never null after a parse. priority
     * defaults to 1 when absent, and ruleAction and ruleValue stay null.
     */
    private static List<ControlRule> parseControlRules(JSONArray ruleArray) {
        List<ControlRule> rules = new ArrayList<ControlRule>();
        if (ruleArray != null) {
            try {
                for (int i = 0; i < ruleArray.length(); i++) {
                    JSONObject item = (JSONObject) ruleArray.get(i);
                    ControlRule rule = new ControlRule();
                    rule.condition = item.optString("condition");
                    rule.priority = item.optInt("priority", 1);
                    rules.add(rule);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        return rules;
    }

    /**
     * Fields are updated in order. An exception partway through leaves the earlier fields changed,
     * while last_app_data, configLoaded and the ready callback are skipped.
     */
    private static void applyAppConfig(String responseBody) {
        try {
            Log.d("SDK_3169", "init app cfg");
            JSONObject root = new JSONObject(responseBody);
            // ConfigRequestCallback compares this value with the next response's "version" to skip
            // unchanged configs.
            SdkConfig.appVersionName = root.optString("version");

            JSONObject cfgNode = root.optJSONObject("cfg");

            // The remote flag can only turn logging on, never off.
            if (cfgNode.optInt("debug") == 1) {
                Logger.setEnabled(true);
            }

            SdkConfig.category = cfgNode.optString("category");
            SdkConfig.serversUrl = cfgNode.optString("servers_url");
            SdkConfig.pubAccount = cfgNode.optString("pubaccount");
            SdkConfig.appFeature = cfgNode.optString("appfeature");
            SdkConfig.iconUrl = cfgNode.optString("icon");
            SdkConfig.controlRules = parseControlRules(cfgNode.optJSONArray("ctrl"));

            // A non-empty icon path is turned into an image URL under the "img." host of
            // serverDomain and handed to ImageRepository.
            if (!TextUtils.isEmpty(SdkConfig.iconUrl)) {
                SdkConfig.iconUrl = SdkConfig.buildImageUrl(SdkConfig.serverDomain, SdkConfig.iconUrl);
                ImageRepository.getInstance().load(SdkConfig.iconUrl);
            }

            // Unlike restoreCachedConfig, a missing pubid here clears publisherId to an empty
            // string.
            String pubId = cfgNode.optString("pubid");
            if (!TextUtils.isEmpty(pubId)) {
                SdkConfig.publisherId = pubId;
            } else {
                SdkConfig.publisherId = "";
            }

            String appId = cfgNode.optString("appid");
            if (!TextUtils.isEmpty(appId)) {
                SdkConfig.appId = appId;
                // appId is also saved under "_pid", but only when prefs has been created.
                if (SdkCore.prefs != null) {
                    SdkCore.prefs.putValue("_pid", appId);
                }
            } else {
                SdkConfig.appId = "";
            }

            // When this object is present, every field is overwritten, and missing keys become
            // empty strings. When it is absent, the previous values stay.
            JSONObject aliyunObj = cfgNode.optJSONObject("aliyun_log_service");
            if (aliyunObj != null) {
                if (SdkConfig.aliyunConfig == null) {
                    SdkConfig.aliyunConfig = new AliyunLogConfig();
                }
                SdkConfig.aliyunConfig.accessKeyId = aliyunObj.optString("access_key_id");
                SdkConfig.aliyunConfig.accessKeySecret = aliyunObj.optString("access_key_secret");
                SdkConfig.aliyunConfig.endpoint = aliyunObj.optString("endpoint");
                SdkConfig.aliyunConfig.logTopic = aliyunObj.optString("log_topic");
                SdkConfig.aliyunConfig.logSource = aliyunObj.optString("log_source");
                SdkConfig.aliyunConfig.projectName = aliyunObj.optString("project_name");
            }

            JSONObject updateObj = cfgNode.optJSONObject("update");
            if (updateObj != null) {
                // Zero, negative or missing values keep the current setting, so "push":0 leaves
                // 259200. SdkLauncher compares startInterval and onResumeInterval against
                // differences in seconds.
                int pushVal = updateObj.optInt("push");
                if (pushVal > 0) SdkConfig.pushInterval = pushVal;

                int startVal = updateObj.optInt("start");
                if (startVal > 0) SdkConfig.startInterval = startVal;

                int geoVal = updateObj.optInt("geo");
                if (geoVal > 0) SdkConfig.geoUpdateInterval = geoVal;

                int resumeVal = updateObj.optInt("onresume");
                if (resumeVal > 0) SdkConfig.onResumeInterval = resumeVal;
            }

            JSONObject adtypeObj = cfgNode.optJSONObject("adtype_ctrl");
            if (adtypeObj != null) {
                // "biz_log_ctrl" is a comma list of name:number pairs. "a:1,b:0" gives {default=1,
                // a=1, b=0}, and pairs without exactly one colon are skipped.
                String bizSwitch = adtypeObj.optString("biz_log_ctrl");
                if (SdkConfig.adTypeSwitches == null) {
                    SdkConfig.adTypeSwitches = new HashMap<String, Integer>();
                }
                // The map is rebuilt on every apply, so switches the server no longer sends
                // disappear; "default" is 1 unless the list names it too.
                SdkConfig.adTypeSwitches.clear();
                SdkConfig.adTypeSwitches.put("default", 1);

                if (!TextUtils.isEmpty(bizSwitch)) {
                    String[] sectors = bizSwitch.split(",");
                    for (int i = 0; i < sectors.length; i++) {
                        String[] pair = sectors[i].split(":");
                        if (pair != null && pair.length == 2) {
                            SdkConfig.adTypeSwitches.put(pair[0], Integer.valueOf(pair[1]));
                            Logger.logDebug("Statistics logSwitch: " + pair[0] + " - " + Integer.valueOf(pair[1]));
                        }
                    }
                }

                // trafficWeights is replaced only when the key is present, and parseTrafficWeights
                // also ignores an empty value.
                if (adtypeObj.has("geo_update_url")) {
                    SdkConfig.parseTrafficWeights(adtypeObj.optString("geo_update_url"));
                }

                SdkConfig.adjustPurchaseToken = adtypeObj.optString("adjust_purchase_token");
                SdkConfig.adjustSkuToken = adtypeObj.optString("adjust_sku_token");

                // Any positive task_type becomes 1 and anything else becomes 0; a missing key
                // keeps the previous value.
                if (adtypeObj.has("task_type")) {
                    int taskVal = adtypeObj.optInt("task_type");
                    if (taskVal > 0) {
                        SdkConfig.taskType = 1;
                    } else {
                        SdkConfig.taskType = 0;
                    }
                }
            }

            JSONArray appInfoArray = cfgNode.optJSONArray("appinfo");
            // The whole map is replaced, so apps missing from the new response are dropped.
            SdkConfig.appInfos = parseAppInfos(appInfoArray);

            // The body is saved only after all parsing above succeeded, so restoreCachedConfig
            // replays the last body that parsed.
            SdkCore.prefs.putValue("last_app_data", responseBody);
            SdkConfig.configLoaded = true;

            // Fires on every successful apply, including the cached replay at start, so the
            // callback can run more than once.
            if (SdkLauncher.readyCallback != null) {
                SdkLauncher.readyCallback.onCall();
            }
        } catch (Exception e) {
            Logger.logError("loadAppInfo error", e);
        }
    }

    /**
     * The synseed path gets no time query, unlike buildUrl.
     */
    public static void requestSynseedInfos() {
        String url = SdkConfig.buildSynseedUrl(
                SdkConfig.serverDomain, SdkConfig.appKey,
                SdkConfig.deviceId, SdkConfig.language);
        HttpClient.send(url, new AppInfoCallback());
    }

    /**
     * Empty input or a missing "infos" array leaves the previous demographic fields untouched.
     */
    public static void applySynseedInfos(String response) {
        if (TextUtils.isEmpty(response)) return;

        try {
            JSONObject resultJson = new JSONObject(response);
            JSONArray infosArray = resultJson.optJSONArray("infos");

            if (infosArray == null) return;

            List<AppDemographic> allDemographics = new ArrayList<AppDemographic>();
            for (int i = 0; i < infosArray.length(); i++) {
                AppDemographic demo = new AppDemographic();
                JSONObject item = (JSONObject) infosArray.get(i);
                demo.pkgName = item.optString("pkgname");
                demo.category = item.optString("category");
                demo.tags = item.optString("tags");
                demo.ages = item.optString("ages");
                demo.sex = item.optString("sex");
                allDemographics.add(demo);
            }

            // Only entries whose package is in installedPackages count. If that list is still
            // empty, every field ends up null.
            List<AppDemographic> matched = new ArrayList<AppDemographic>();
            for (AppDemographic d : allDemographics) {
                if (SdkConfig.installedPackages.contains(d.pkgName)) {
                    matched.add(d);
                }
            }

            Map<String, Integer> sexCounts = new HashMap<String, Integer>();
            // The reset comes after parsing, so a parse error above keeps the old values; the join
            // calls then rebuild each field from null.
            resetSynseedState();

            for (AppDemographic m : matched) {
                // synseedCategories collects both the category and the tags of each app, while
                // synseedTags and synseedCategoryNames hold one each. Apps (c1,t1) and (c2,t2)
                // give "c1,t1,c2,t2".
                SdkConfig.synseedCategories = join(SdkConfig.synseedCategories, m.category);
                SdkConfig.synseedCategories = join(SdkConfig.synseedCategories, m.tags);
                SdkConfig.synseedAges = join(SdkConfig.synseedAges, m.ages);
                SdkConfig.synseedTags = join(SdkConfig.synseedTags, m.tags);
                SdkConfig.synseedCategoryNames = join(SdkConfig.synseedCategoryNames, m.category);

                // Counts matched apps per sex value; an empty string is counted as its own key.
                Integer currentCount = sexCounts.get(m.sex);
                sexCounts.put(m.sex,
                        currentCount == null ? 1 : Integer.valueOf(currentCount.intValue() + 1));
            }

            if (sexCounts.size() > 0) {
                // Counts are sorted ascending so the last one is the highest: {m=3, f=1} gives 3.
                Object[] counts = sexCounts.values().toArray();
                Arrays.sort(counts);
                int topCount = (Integer) counts[counts.length - 1];

                List<String> topSexes = new ArrayList<String>();
                Set<String> sexKeys = sexCounts.keySet();
                for (String s : sexKeys) {
                    if (topCount == sexCounts.get(s).intValue()) {
                        topSexes.add(s);
                    }
                }
                // A winner is set only when a single value holds the top count; a tie such as
                // {m=2, f=2} leaves synseedWinner null.
                if (topSexes.size() == 1) {
                    SdkConfig.synseedWinner = topSexes.get(0);
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /** Adds the value after a comma, or alone to a list that is still null. */
    private static String join(String list, String value) {
        // A null value is appended as the text "null": join("a", null) gives "a,null", while
        // join(null, null) stays null.
        return list == null ? value : list + "," + value;
    }

    /**
     * Clears the five demographic fields so the join calls start from null.
     */
    private static void resetSynseedState() {
        SdkConfig.synseedCategories = null;
        SdkConfig.synseedAges = null;
        SdkConfig.synseedWinner = null;
        SdkConfig.synseedTags = null;
        SdkConfig.synseedCategoryNames = null;
    }
}
