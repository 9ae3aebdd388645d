/*
 * Checks that reloading the ad config from a server that cannot be reached drops the offers loaded
 * before: both walls report nothing, and the offer wall's bridge returns an empty list. The server
 * domain is a static field, so it is swapped for the test and restored in finally, and later tests
 * in the same JVM reach the stub server again.
 */
package core.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import app.remoteconfig.SdkConfig;

import com.valtedor.lib.SDKAgent;
import com.valtedor.lib.activity.WebActivity;
import com.valtedor.lib.utils.jsbridge.JSBridge;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class OfferManagerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    /** The ad config server cannot be reached; a config loaded before does not stay. */
    @Test
    public void serverDownLeavesTheWallsEmpty() throws Exception {
        // Loading a good config first shows that the empty walls come from the failed reload, not
        // from a config that never loaded.
        AdTestSupport.awaitAdConfig();
        String domain = SdkConfig.serverDomain;
        SdkConfig.serverDomain = "down.invalid";
        try {
            OfferManager.getInstance().load();
            // Returns only after the reload's request has ended, because requests are sent one
            // after another.
            AdTestSupport.drainHttp();
            assertFalse(SDKAgent.hasOffer());
            assertFalse(SDKAgent.hasMore());

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class);
            WebActivity wall = Robolectric.buildActivity(WebActivity.class, intent.putExtra(WebActivity.AD_TYPE, "offer")).setup().get();
            JSONObject offers = new JSONObject(JSBridge.callJsPrompt(wall, null, "OfferBridge://offer/getOfferDatas?"));
            assertEquals(0, offers.getJSONArray("list").length());
        } finally {
            SdkConfig.serverDomain = domain;
        }
    }
}
