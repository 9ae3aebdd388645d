/*
 * Robolectric tests for the remote config start-up, run against one shared stub HTTP server. They
 * cover metadata reading, server-domain choice, geo-then-config request order, caching and
 * restoring the config, synseed demographics, geo domain fallback, icon caching, the device id and
 * test-device routing. Each test gets a new application; static SDK state is reset in @Before, and
 * background work is waited out in @After. Tests read the server's request log from an offset
 * recorded before they act, so requests from earlier tests are not counted.
 */
package app.remoteconfig;

import static core.internal.AdTestSupport.drainHttp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Looper;
import android.widget.ImageView;

import com.valtedor.lib.base.plugin.BaseApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private static final String ICON_URL = "http://img.sdk-domain.example/res/1/icon.png";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws IOException {
        // Runs once for the class, so every test shares the same server and its growing request
        // log.
        StubServer.start();
    }

    /** SdkLauncher and SdkConfig are static and outlive a test; the app (BaseApplication) is new each test. */
    @Before
    public void resetStaticState() throws Exception {
        // null selects the server's default data folder again, undoing any dataDirWithConfig from
        // the previous test.
        StubServer.setDataDir(null);
        // The private static initialized flag is cleared through reflection so that start-up runs
        // again for the new application.
        Field initialized = SdkLauncher.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.setBoolean(null, false);
        SdkLauncher.readyCallback = null;
        SdkConfig.appVersionName = null;
        SdkConfig.configLoaded = false;
        SdkConfig.category = null;
    }

    /**
     * Lets the requests a test started (created and resumed both refresh) end before the next test;
     * twice, since an answer can send one more request (the test server's config).
     */
    @After
    public void settle() throws InterruptedException {
        // Waits until no thread named remoteconfig-geo or remoteconfig-image is alive before
        // draining.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.isAlive()
                && (thread.getName().equals("remoteconfig-geo") || thread.getName().equals("remoteconfig-image"))));
        drainHttp();
        drainHttp();
    }

    @Test
    public void startReadsMetaDataCountsLaunchesAndPreparesCache() {
        // Start-up has already run for the application: metadata gave the app key, tv value, debug
        // switch and server domain, and the cache folder exists.
        assertTrue(SdkCore.app instanceof BaseApplication);
        assertEquals("cba2582d9dcd0403", SdkConfig.appKey);
        assertEquals(22, SdkConfig.tvValue);
        assertTrue(Logger.isEnabled());
        // first_run_app is 0 until initialize counts the launch, then 1.
        assertEquals(0, SdkCore.prefs.getInt("first_run_app"));
        assertEquals("sdk-domain.example", SdkConfig.serverDomain);
        assertTrue(new File(SdkConfig.cacheDir).isDirectory());
        // The installed-package list fills in the background, so it is awaited rather than
        // asserted at once.
        await(() -> SdkConfig.installedPackages.contains(SdkCore.app.getPackageName()));

        SdkCore.initialize();
        assertEquals(1, SdkCore.prefs.getInt("first_run_app"));
    }

    @Test
    public void serverDomainSingleWeightedOrMalformed() {
        SdkCore.prefs.putValue("server_domain", "one.example");
        // A single entry without a weight is used as it stands.
        assertEquals("one.example", SdkCore.selectServerDomain());

        SdkCore.prefs.putValue("server_domain", "a.example|50,b.example|50");
        Set<String> chosen = new HashSet<String>();
        for (int i = 0; i < 200; i++) {
            // At even odds, the chance that 200 draws all pick one domain is 2 × 0.5^200, so the
            // set holds both.
            chosen.add(SdkCore.selectServerDomain());
        }
        assertEquals(Set.of("a.example", "b.example"), chosen);

        // The harmless mistake: weights left out. Each entry weighs 0 and the default domain serves.
        SdkCore.prefs.putValue("server_domain", "a.example,b.example");
        // initialize applies the stored value and sets SdkConfig.serverDomain.
        SdkCore.initialize();
        assertEquals("sdk-domain.example", SdkConfig.serverDomain);
    }

    @Test
    public void firstStartGoesGeoThenConfigIntoSdkConfigAndPrefs() throws Exception {
        // Only requests logged after this offset count for this test.
        int logStart = StubServer.logText().length();
        startActivity();
        await(() -> SdkConfig.configLoaded);
        drainHttp();

        String log = StubServer.logText().substring(logStart);
        // indexOf greater than 0 means the geo request is present, and it must come before the
        // config request that carries the app key.
        assertTrue(log, log.indexOf("/g\n") > 0 && log.indexOf("/g\n") < log.indexOf("/v3/1/cba2582d9dcd0403/"));
        // Country and IP come from the geo answer; everything after this comes from the config
        // answer.
        assertEquals("US", SdkCore.prefs.getString("geo_cty"));
        assertEquals("127.0.0.1", SdkCore.prefs.getString("ip"));
        assertEquals("1", SdkConfig.appVersionName);
        assertEquals("puzzle", SdkConfig.category);
        assertEquals("http://sdk-domain.example/v3/ads", SdkConfig.serversUrl);
        assertEquals("valtedor", SdkConfig.pubAccount);
        assertEquals("casual", SdkConfig.appFeature);
        assertEquals(ICON_URL, SdkConfig.iconUrl);
        assertEquals(2, SdkConfig.controlRules.get(0).priority.intValue());
        assertEquals("pub-1001", SdkConfig.publisherId);
        assertEquals("app-2002", SdkConfig.appId);
        assertEquals("app-2002", SdkCore.prefs.getString("_pid"));
        assertEquals("backend", SdkConfig.aliyunConfig.projectName);
        assertEquals(86400, SdkConfig.pushInterval);
        assertEquals(3600, SdkConfig.geoUpdateInterval);
        assertEquals(Integer.valueOf(0), SdkConfig.adTypeSwitches.get("push"));
        assertEquals(Integer.valueOf(50), SdkConfig.trafficWeights.get("g.$DM$/g"));
        assertEquals("purchase1", SdkConfig.adjustPurchaseToken);
        assertEquals("sku1", SdkConfig.adjustSkuToken);
        assertEquals(1, SdkConfig.taskType);
        assertEquals("com.valtedor.candybomb.free", SdkConfig.appInfos.get("candybomb").pkgName);
        // last_app_data keeps the raw config and update_data_time records when it was fetched.
        assertTrue(SdkCore.prefs.getString("last_app_data").contains("\"pubid\""));
        assertTrue(SdkCore.prefs.getLong("update_data_time") > 0);
    }

    @Test
    public void sameVersionIsNotAppliedTwiceAndNewVersionCallsReadyCallback() throws Exception {
        startActivity();
        await(() -> SdkConfig.configLoaded);
        drainHttp();
        AtomicInteger ready = new AtomicInteger();

        // The answer still carries version 1, which is already applied, so the callback is not
        // called.
        SdkLauncher.updateGeo(ready::incrementAndGet);
        drainHttp();
        assertEquals(0, ready.get());

        // The new data folder differs only in version, 1 to 2.
        StubServer.setDataDir(dataDirWithConfig("\"version\": \"1\"", "\"version\": \"2\""));
        // geo_cty is cleared and then checked again below, showing that the new round refilled it.
        SdkCore.prefs.putValue("geo_cty", "");
        SdkLauncher.updateGeo(ready::incrementAndGet);
        await(() -> ready.get() == 1);
        assertEquals("US", SdkCore.prefs.getString("geo_cty"));
        assertEquals("2", SdkConfig.appVersionName);
    }

    @Test
    public void nextStartRestoresCachedConfigAndResumeRefreshesOnlyWhenStale() throws Exception {
        startActivity();
        await(() -> SdkConfig.configLoaded);
        drainHttp();
        // Resetting static state acts like a new process while the preferences remain.
        resetStaticState();

        Activity next = Robolectric.buildActivity(Activity.class).create().get();
        // Right after create, category and version are already restored from the cached config,
        // before any request.
        assertEquals("puzzle", SdkConfig.category);
        assertEquals("1", SdkConfig.appVersionName);

        // Counts config requests by their /v3/1/ path.
        int before = count(StubServer.logText(), "/v3/1/");
        SdkLauncher.onActivityResumed(next);
        drainHttp();
        assertEquals(before, count(StubServer.logText(), "/v3/1/"));

        // Moving update_data_time back by onResumeInterval makes the config exactly stale, so one
        // more request is expected.
        SdkCore.prefs.putValue("update_data_time", Long.valueOf(System.currentTimeMillis() / 1000
                - SdkConfig.onResumeInterval));
        SdkLauncher.onActivityResumed(next);
        drainHttp();
        assertEquals(before + 1, count(StubServer.logText(), "/v3/1/"));
    }

    @Test
    public void synseedInfosOfInstalledAppsFillDemographics() throws Exception {
        // The app's own package must be in the installed list before start so that the synseed
        // infos match it.
        await(() -> SdkConfig.installedPackages.contains(SdkCore.app.getPackageName()));
        startActivity();
        await(() -> !SdkCore.prefs.getString("last_app_info").isEmpty());
        // Only the app itself is installed, so its single entry decides every demographic value.
        assertEquals("puzzle", SdkConfig.synseedCategoryNames); // the racer is not installed
        assertEquals("18-24", SdkConfig.synseedAges);
        assertEquals("casual", SdkConfig.synseedTags);
        assertEquals("f", SdkConfig.synseedWinner);
    }

    @Test
    public void synseedWinningSexIsNoneOnATie() {
        await(() -> SdkConfig.installedPackages.contains(SdkCore.app.getPackageName()));
        String infos = "{\"infos\":[" + info("com.valtedor.candybomb.free", "f") + "," + info("com.example.racer", "m")
                + "," + info("com.example.shooter", "m") + "]}";
        // AppListLoader.run refreshes the installed list synchronously before the infos are
        // applied.
        install("com.example.racer");
        new AppListLoader().run();
        ConfigLoader.applySynseedInfos(infos);
        // With the racer installed, f and m have one each; a tie leaves synseedWinner null.
        assertNull(SdkConfig.synseedWinner);

        install("com.example.shooter");
        new AppListLoader().run();
        ConfigLoader.applySynseedInfos(infos);
        // With the shooter added, m leads 2 to 1, and the racer's category appears in the names.
        assertEquals("m", SdkConfig.synseedWinner);
        assertTrue(SdkConfig.synseedCategoryNames.contains(",racing"));
    }

    @Test
    public void geoQuietUpdateSkipsFailingDomainAndTriesNext() throws Exception {
        startActivity();
        await(() -> SdkConfig.configLoaded);
        drainHttp();
        SdkCore.prefs.putValue("geo_cty", "");
        // The down host weighs 1000000 against 1, so it is nearly always tried first; reaching geo
        // shows that the next domain is used.
        SdkConfig.parseTrafficWeights("down.$DM$/g:1000000,geo.$DM$/g:1");
        int logStart = StubServer.logText().length();

        SdkLauncher.updateGeoQuiet();
        await(() -> "US".equals(SdkCore.prefs.getString("geo_cty")));
        // $DM$ is replaced by the server domain, which gives geo.sdk-domain.example.
        assertTrue(StubServer.logText().substring(logStart).contains("GET geo.sdk-domain.example/g"));
        assertEquals("wifi", SdkCore.prefs.getString("ipfeature"));
    }

    @Test
    public void geoCallsCallbackWhenEveryDomainFails() throws Exception {
        SdkConfig.parseTrafficWeights("down.$DM$/g:1,gone.$DM$/g:1");
        CountDownLatch done = new CountDownLatch(1);
        // Both hosts fail; the callback must still run within 20 seconds.
        GeoLocator.locate(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The new application has no stored country, so it stays empty.
        assertEquals("", SdkCore.prefs.getString("geo_cty"));
    }

    @Test
    public void configIconIsCachedAndImageLoadTaskShowsDownloadedBitmap() throws Exception {
        startActivity();
        await(() -> SdkConfig.configLoaded);
        // The cached file is named by the hash of icon.png, the last part of the icon URL.
        File cached = new File(SdkConfig.cacheDir + Logger.hashName("icon.png"));
        await(cached::isFile);
        assertEquals(Files.size(new File("stubs/data/res/icon.png").toPath()), cached.length());
        // Deleting the file makes ImageLoadTask download the icon again.
        cached.delete();

        ImageView view = new ImageView(SdkCore.app);
        AppInfo.ImageLoadTask task = new AppInfo().new ImageLoadTask(view, ICON_URL);
        task.start();
        task.join(20000);
        // Idling the main looper runs the posted step that sets the bitmap on the view.
        shadowOf(Looper.getMainLooper()).idle();
        // 48 is the width of the server's icon.png.
        assertEquals(48, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertTrue(cached.isFile());
    }

    @Test
    public void deviceIdAppVersionAndDebugSwitch() throws Exception {
        startActivity();
        await(() -> SdkConfig.configLoaded);
        String id = SdkLauncher.getDeviceId();
        assertFalse(id.isEmpty());
        assertEquals(id, CryptoUtil.getDeviceId());
        // The device id is part of the config request path.
        assertTrue(StubServer.logText().contains("/v3/1/cba2582d9dcd0403/" + id + "/"));
        assertEquals("9.6.5089", SdkLauncher.getAppVersion());
        SdkLauncher.setDebug(false);
        assertFalse(Logger.isEnabled());
        SdkLauncher.setDebug(true);
        assertTrue(Logger.isEnabled());
    }

    @Test
    public void testDeviceFetchesConfigFromTestServer() throws Exception {
        // A name-based UUID built from Build.SERIAL's bytes is this device's test id.
        String testId = UUID.nameUUIDFromBytes(Build.SERIAL.getBytes()).toString();
        // With switch 0, this device's id does not count as a test device.
        assertFalse(ConfigLoader.isTestDevice(new JSONArray("[{\"id\":\"" + testId + "\",\"switch\":0}]")));
        // Rewrites the config's test-device entry to this device's id with switch 1, so the next
        // start should use the test server.
        StubServer.setDataDir(dataDirWithConfig("00000000-0000-0000-0000-000000000000\", \"switch\": 0",
                testId + "\", \"switch\": 1"));
        int logStart = StubServer.logText().length();

        startActivity();
        await(() -> SdkConfig.configLoaded);
        assertTrue(StubServer.logText().substring(logStart).contains("GET t.sdk-config.example/v3/1/"));
        assertEquals("puzzle", SdkConfig.category);
    }

    private static void startActivity() {
        // Creating and resuming both trigger a refresh, so a config request follows.
        Robolectric.buildActivity(Activity.class).create().start().resume();
    }

    /**
     * Polls every 20 ms for up to 20 seconds, then fails with "timed out".
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private File dataDirWithConfig(String from, String to) throws IOException {
        File dir = temp.newFolder();
        String config = new String(Files.readAllBytes(new File("stubs/data/appconfig.json").toPath()), "UTF-8");
        // Fails if the stub config no longer contains the text to replace, rather than serving an
        // unchanged copy.
        assertTrue(config.contains(from));
        Files.write(new File(dir, "appconfig.json").toPath(), config.replace(from, to).getBytes("UTF-8"));
        // The remaining files are copied because the server answers the synseed, geo and icon
        // requests from the same folder.
        Files.copy(new File("stubs/data/synseed.json").toPath(), new File(dir, "synseed.json").toPath());
        Files.copy(new File("stubs/data/geo.json").toPath(), new File(dir, "geo.json").toPath());
        new File(dir, "res").mkdir();
        Files.copy(new File("stubs/data/res/icon.png").toPath(), new File(dir, "res/icon.png").toPath());
        return dir;
    }

    private static String info(String pkg, String sex) {
        // The category is the last part of the package name, with racer mapped to racing; for
        // example, com.example.racer gives category racing.
        return "{\"pkgname\":\"" + pkg + "\",\"category\":\"" + pkg.substring(pkg.lastIndexOf('.') + 1)
                .replace("racer", "racing") + "\",\"tags\":\"t\",\"ages\":\"a\",\"sex\":\"" + sex + "\"}";
    }

    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Registers the package with Robolectric's package manager so that AppListLoader finds it.
        shadowOf(SdkCore.app.getPackageManager()).installPackage(info);
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so "a/v3/1/b/v3/1/" splits into a, b and an
        // empty string, giving a count of 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
