/*
 * Checks that ad events reach the stub server's log as posted statistics reports, and that an ad
 * type switched off in SdkConfig.adTypeSwitches posts none. A tracked event goes through
 * EventTracker and a report goes through StatsManager, and both are read back from the server log.
 * The switches map is static, so clearSwitches empties it after each test; otherwise a type muted
 * here would stay muted in later tests.
 */
package c.m;

import static org.junit.Assert.assertFalse;

import app.remoteconfig.SdkConfig;

import core.internal.AdTestSupport;
import core.internal.EventTracker;
import core.internal.OfferManager;
import core.internal.SdkEnv;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StatsManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @After
    public void clearSwitches() {
        SdkConfig.adTypeSwitches.clear();
    }

    /** One StatisticsInfo a report; an ad type switched off in the app config sends none. */
    @Test
    public void reportsArePostedUnlessTheirAdTypeIsSwitchedOff() throws Exception {
        AdTestSupport.awaitAdConfig();
        EventTracker.getInstance().track(null, SdkEnv.OFFER_WALL_TYPE, "show", null);
        AdTestSupport.awaitPosted("\"host\":\"com.valtedor.candybomb.free\"", "\"utype\":\"new\"",
                "\"infos\":[{\"adtype\":\"offer\",\"action\":\"show\"");

        // A switch value of 0 turns native reports off, and interstitial is left untouched as the
        // control case.
        SdkConfig.adTypeSwitches.put(AdSdk.AD_TYPE_NATIVE, 0);
        StatsManager.getInstance().report(null, AdSdk.AD_TYPE_NATIVE, "muted", OfferManager.getInstance().getSelfAds().get(1));
        StatsManager.getInstance().report(null, AdSdk.AD_TYPE_INTERSTITIAL, "heard", OfferManager.getInstance().getSelfAds().get(2));
        AdTestSupport.awaitPosted("\"action\":\"heard\"", "\"name\":\"wordmeadow_self\"");
        // Checked only after the later "heard" report is seen in the log, so the absence of
        // "muted" is not just a report that has not arrived yet.
        assertFalse(StubServer.logText().contains("\"action\":\"muted\""));
    }
}
