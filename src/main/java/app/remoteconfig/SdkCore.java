/*
 * Starts the SDK inside the application process. initialize reads the debug flag, opens prefs and
 * stops in any process other than the main one. Otherwise it counts launches, starts
 * AppListLoader, reads APP_TV and APP_KEY metadata, picks a server domain, prepares the cache
 * directory and starts the five-second timer. app must be set before initialize, and prefs exists
 * only after it. selectServerDomain and pickWeightedIndex make a weighted choice from a
 * "domain|weight" list in prefs.
 */
package app.remoteconfig;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.valtedor.lib.base.plugin.BaseApplication;

import java.io.File;
import java.util.List;
import java.util.Timer;

public final class SdkCore {

    /**
     * Assigned in initialize; other classes use it without a null check, so initialize must run
     * first.
     */
    public static PrefsStore prefs;
    /**
     * Must be set before initialize, which reads it at once.
     */
    public static BaseApplication app;

    public static void initialize() {
        Logger.setEnabled(MetaDataReader.readMetaBoolean("APP_DEBUG"));
        Logger.logEvent("AppStart", "initialize", null, null, null, "init SharedPrefrence！");
        prefs = PrefsStore.getInstance(app);

        // Secondary processes get prefs and logging but no launch count, loader, metadata, cache
        // directory or timer.
        if (!isMainProcess(app)) {
            Logger.logEvent("AppStart", "initialize", null, null, null, "is not MainProcess, return！");
            return;
        }

        // A stored -1 is treated as the first run and stored as 0; after that the value is
        // incremented, so the third start stores 2.
        int count = prefs.getInt("first_run_app");
        if (count == -1) {
            prefs.putInt("first_run_app", 0);
        } else {
            count++;
            prefs.putInt("first_run_app", count);
        }
        Logger.logEvent("AppStart", "initialize", null, null, null, "Application startup times : " + count);

        SdkConfig.lastLoadTime = System.currentTimeMillis();
        // The loader runs off the main thread, so installedPackages may still be empty when cached
        // config is restored.
        new Thread(new AppListLoader()).start();

        int tval = MetaDataReader.readMetaInt("APP_TV");
        Logger.logEvent("AppStart", "initialize", null, null, null, "APP_TV = " + tval);
        // A non-positive value keeps the default of 22.
        if (tval > 0) {
            SdkConfig.tvValue = tval;
        }

        SdkConfig.appKey = MetaDataReader.readMetaString("APP_KEY");
        Logger.logEvent("AppStart", "initialize", null, null, null,
                "APP_KEY = " + (TextUtils.isEmpty(SdkConfig.appKey) ? "" : "***"));

        // selectServerDomain returns null when prefs has no server_domain, and a fixed host is
        // used then.
        SdkConfig.serverDomain = selectServerDomain();
        if (TextUtils.isEmpty(SdkConfig.serverDomain)) {
            SdkConfig.serverDomain = "sdk-domain.example";
        }

        // The foreground tracker is registered only while logging is enabled.
        if (Logger.isEnabled()) {
            initTracker();
        }

        initCacheDir();
        startUpdateTimer();
    }

    private static void initTracker() {
        if (FileUtil.isExternalStorageReady()
                && Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ForegroundTracker tracker = ForegroundTracker.getInstance();
            tracker.register(app);
        }
    }

    private static void initCacheDir() {
        // The storage root is used only when tvValue is at least 23 and the device runs Android M
        // or later. Otherwise external storage is used when ready, else the internal files
        // directory, each ending in a separator.
        if (SdkConfig.tvValue >= 23 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SdkConfig.cacheDir = FileUtil.getStorageRoot(app)
                    + File.separator + FileUtil.getAppFolderName() + File.separator;
        } else if (FileUtil.isExternalStorageReady()) {
            SdkConfig.cacheDir = FileUtil.getExternalStorageDir().getPath()
                    + File.separator + FileUtil.getAppFolderName() + File.separator;
        } else {
            SdkConfig.cacheDir = app.getFilesDir().getAbsolutePath()
                    + File.separator + FileUtil.getAppFolderName() + File.separator;
        }
        FileUtil.ensureDirectory(SdkConfig.cacheDir);
    }

    /**
     * Compares the name of the process with this pid against the package name, since an app's main
     * process is named after its package by default. An exception or no matching pid leaves the
     * name null, which gives false.
     */
    static boolean isMainProcess(Context ctx) {
        String currentProcess = null;
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : procList) {
                if (info.pid == android.os.Process.myPid()) {
                    currentProcess = info.processName;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        return currentProcess != null && currentProcess.equals(ctx.getPackageName());
    }

    public static void startUpdateTimer() {
        Timer timer = new Timer();
        // The first run comes after five seconds, then every five seconds.
        timer.scheduleAtFixedRate(new UpdateTimerTask(), 5000L, 5000L);
    }

    public static String selectServerDomain() {
        // The expected format is "domain|weight,domain|weight". A single entry is returned whole,
        // even if it carries a "|weight" suffix.
        String raw = prefs.getString("server_domain");
        if (TextUtils.isEmpty(raw)) {
            return null;
        }

        String[] entries = raw.split(",");
        if (entries.length == 1) {
            Logger.logDebug("app domain==>" + raw);
            return raw;
        }

        String[] domains = new String[entries.length];
        int[] weights = new int[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // An entry without "|" gives -1, and substring(0, -1) throws, so that entry gets
            // weight 0 and a null domain.
            int pipeIdx = entries[i].indexOf("|");
            try {
                domains[i] = entries[i].substring(0, pipeIdx);
                weights[i] = Integer.parseInt(entries[i].substring(pipeIdx + 1));
            } catch (Exception e) {
                weights[i] = 0;
                Logger.logError("get domain error", e);
            }
        }

        int selected = pickWeightedIndex(weights);
        String chosen = "sdk-domain.example";
        if (selected != -1) {
            chosen = domains[selected];
        }
        Logger.logDebug("app domain==>" + chosen);
        return chosen;
    }

    /**
     * Draws a random number from the sum of the weights and returns the first
     * index whose running sum of weights is at least that number, or -1 when there is none.
     */
    public static int pickWeightedIndex(int[] weights) {
        int sum = 0;
        for (int i = 0; i < weights.length; i++) {
            sum += weights[i];
        }
        // With weights {30, 70} the sum is 100. A pick of 30 meets pick <= running at index 0, and
        // 31 falls to index 1.
        int pick = CryptoUtil.randomInt(sum);
        int running = 0;
        for (int i = 0; i < weights.length; i++) {
            running += weights[i];
            if (pick <= running) {
                return i;
            }
        }
        return -1;
    }
}
