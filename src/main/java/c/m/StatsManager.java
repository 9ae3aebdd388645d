/*
 * Builds one JSON report per ad event and POSTs it to the server's v3/stats path. report first
 * checks the ad type switch, then fills device, locale and user fields from SdkEnv, SdkConfig and
 * helpers. It adds one info map with the event details, serializes on the caller's thread and
 * queues the POST on a single background thread, so reports go out in order. level is shared state
 * set by setLevel and copied into every later report, and post can also be called on its own.
 */
package c.m;

import android.content.Context;

import app.remoteconfig.SdkConfig;
import app.remoteconfig.SdkLauncher;

import com.valtedor.lib.model.SelfAdData;
import com.valtedor.lib.model.StatisticsInfo;

import core.internal.DeviceUtils;
import core.internal.JsonUtils;
import core.internal.LocaleUtils;
import core.internal.LogUtils;
import core.internal.SdkEnv;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts one StatisticsInfo for each ad event (shown, clicked, installed) to the SDK server's
 * stats path, unless the app config's adtype switches turn that ad type off.
 */
public final class StatsManager {

    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final StatsManager instance = new StatsManager();

    /**
     * One thread, so posts run one at a time in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** The game's level, sent with every report after SDKAgent.setLevel. */
    private volatile int level;

    public static StatsManager getInstance() {
        return instance;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void report(Context context, String adType, String action, SelfAdData ad) {
        report(context, adType, action, ad, null);
    }

    /**
     * @param context the context to describe the device with; null for the application
     * @param ad      the ad, or null for a page of ads
     * @param extras  more entries for the report's info item (the page an ad shows on), or null
     */
    public void report(Context context, String adType, String action, SelfAdData ad, Map<String, Object> extras) {
        // Only an explicit 0 turns a type off; a missing entry (null) or any other value lets the
        // report through.
        Integer enabled = SdkConfig.adTypeSwitches.get(adType);
        if (enabled != null && enabled == 0) {
            return;
        }
        if (context == null) {
            // Null means the application, and SdkEnv.INSTANCE is used in its place for the dpi
            // lookup.
            context = SdkEnv.INSTANCE;
        }
        StatisticsInfo statisticsInfo = new StatisticsInfo();
        statisticsInfo.host = SdkEnv.getUserConfig().getHost();
        statisticsInfo.terminalId = SdkConfig.deviceId;
        statisticsInfo.reg = LocaleUtils.getRegion();
        statisticsInfo.osv = DeviceUtils.getOsVersion();
        statisticsInfo.appv = SdkLauncher.getAppVersion();
        statisticsInfo.model = DeviceUtils.getModel();
        statisticsInfo.lang = SdkEnv.getUserConfig().getLanguage();
        statisticsInfo.tzone = TimeZone.getDefault().getID();
        statisticsInfo.dpi = DeviceUtils.getDpi(context);
        statisticsInfo.utype = SdkEnv.getUserConfig().getUserType();

        // LinkedHashMap keeps the order of the puts: adtype, action, time, level, then the ad
        // fields, then the extras.
        Map<String, Object> info = new LinkedHashMap<String, Object>();
        info.put("adtype", adType);
        info.put("action", action);
        // Seconds, not milliseconds; the integer division drops the rest, so 12,345 ms becomes 12.
        info.put("time", System.currentTimeMillis() / 1000);
        // The level is read now, so a setLevel after this call affects only later reports.
        info.put("level", level);
        // A page of ads has no single ad, so these four fields are left out.
        if (ad != null) {
            info.put("name", ad.name);
            info.put("pkgname", ad.pkgname);
            info.put("tasktype", ad.tasktype);
            info.put("res", ad.res);
        }
        if (extras != null) {
            // Extras go in last, so an extras key such as "action" replaces the value set above.
            info.putAll(extras);
        }
        statisticsInfo.infos.add(info);

        // Serialized now on the caller's thread, so only the string is handed to the queue.
        final String body = JsonUtils.toJson(statisticsInfo);
        // The URL is also fixed now, from serverDomain's value at report time.
        final String url = SdkConfig.buildPathUrl(SdkConfig.serverDomain, "v3/stats");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                post(url, body);
            }
        });
    }

    /** POSTs a JSON body to the stats path; a failure is logged. */
    public static void post(String url, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // setDoOutput must be set before getOutputStream, which opens the connection and sends
            // the headers.
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            // getResponseCode waits for the server's answer; any status is only logged and nothing
            // is retried.
            LogUtils.logDebug("stats " + connection.getResponseCode() + " " + body);
            connection.disconnect();
        } catch (Exception e) {
            // Any failure, including a 10 s connect or read timeout, is logged and the report is
            // dropped.
            LogUtils.logError(e);
        }
    }
}
