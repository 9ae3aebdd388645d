/*
 * Tests three platform-facing handlers: DownloadService, the package-added receiver declared in
 * the manifest, and HomeWatcher. Each test works against the Robolectric application, after the
 * stub server has started and the ad config has loaded. The download test runs the service twice
 * with one URL: the first run must enqueue the URL, and the second run, with the file on disk,
 * must open the file. The install test opens an offer in the market so that it becomes
 * OfferManager's pending task. It then delivers package-added broadcasts through installed and
 * checks that only that offer's package opens the task page.
 */
package com.valtedor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.valtedor.lib.activity.WebActivity;

import core.internal.AdTestSupport;
import core.internal.FileNameUtils;
import core.internal.MarketUtils;
import core.internal.OfferManager;
import core.internal.SdkEnv;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HandlersTest {

    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Waits for the ad config before each test, because the offers and self ads are read from
        // it.
        AdTestSupport.awaitAdConfig();
    }

    @Test
    public void downloadServiceEnqueuesANewApkAndOpensADownloadedOne() throws Exception {
        // Storage is reported as mounted so that the service gets to the download step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = "http://img.sdk-domain.example/res/1/wordmeadow.apk";
        Intent intent = new Intent(app, DownloadService.class).putExtra("download_url", url);
        // The first start finds no file, so it enqueues exactly one request, for the given URL.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse(url), shadowOf(downloads.getRequest(0)).getUri());

        // The file the service looks for: "download/" under external storage, named by
        // FileNameUtils.toFileName plus ".apk".
        File apk = new File(Environment.getExternalStorageDirectory(), "download/" + FileNameUtils.toFileName("wordmeadow.apk") + ".apk");
        apk.getParentFile().mkdirs();
        assertTrue(apk.createNewFile());
        // With the file present, a second start for the same URL enqueues nothing new; the count
        // stays at 1.
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 2);
        assertEquals(1, downloads.getRequestCount());
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), view.getData());
        // Instead, the service opens the existing file with the APK MIME type.
        assertEquals("application/vnd.android.package-archive", view.getType());
    }

    @Test
    public void installOfThePendingTaskOpensTheTaskPage() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Opening the first offer in the market makes it OfferManager's pending task.
        MarketUtils.openMarket(game, OfferManager.getInstance().getOffers(1).get(0), SdkEnv.OFFER_WALL_TYPE);
        // Takes the market intent off the queue, so later checks see only what the install
        // broadcasts start.
        shadowOf(game).getNextStartedActivity();

        installed("com.example.other");
        // A package other than the pending offer's starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        installed("com.example.jellytower");
        Intent task = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), task.getComponent().getClassName());
        // The task page is a WebActivity with ad type "task", and the pending task is marked as
        // installed.
        assertEquals("task", task.getStringExtra(WebActivity.AD_TYPE));
        assertTrue(OfferManager.getInstance().getPendingTask().hasInstall);
        AdTestSupport.awaitPosted("\"action\":\"install\"", "\"name\":\"jellytower_offer\"");
    }

    /**
     * Delivers the package-added broadcast to the receivers the manifest declares for it (Robolectric
     * drops the filter's data scheme when it registers them, so sendBroadcast would reach none).
     */
    private void installed(String packageName) throws Exception {
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Exactly one manifest receiver must match; a second declaration for this broadcast would
        // fail here instead of being skipped silently.
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
    }

    @Test
    public void homeWatcherAnswersTheHomeKeyOnly() {
        AtomicInteger presses = new AtomicInteger();
        HomeWatcher watcher = new HomeWatcher(app);
        watcher.setOnHomePressedListener(presses::incrementAndGet);
        watcher.startWatching();
        // A close-dialogs broadcast whose reason is "recentapps" must not count as a home press.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        // Broadcast delivery runs on the main looper, so it is idled before the count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, presses.get());
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, presses.get());
        // Unregisters the watcher so that later broadcasts in this sandbox do not reach it.
        watcher.stopWatching();
    }
}
