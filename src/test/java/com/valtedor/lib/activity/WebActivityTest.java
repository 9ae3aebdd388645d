/*
 * Drives WebActivity the way its HTML pages do: each test sends bridge messages through
 * JSBridge.callJsPrompt, then checks the JSON that comes back, the page loaded into the WebView
 * and the intents the activity starts. Every test first builds a bare game activity and waits
 * until the stub server's ad config has filled OfferManager, so the walls have data.
 * SDKAgent.showOffer or showMore starts a wall from the game activity, and the test builds
 * WebActivity from the intent taken off the game's shadow. The reward listener on SDKAgent is
 * static, so it is cleared after each test.
 */
package com.valtedor.lib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.valtedor.lib.SDKAgent;
import com.valtedor.lib.model.SelfAdData;
import com.valtedor.lib.utils.jsbridge.JSBridge;

import core.internal.AdTestSupport;
import core.internal.FileNameUtils;
import core.internal.OfferManager;
import core.internal.ResUtils;
import core.internal.SdkEnv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    /**
     * Every wall and detail page loads from this asset folder, so page checks compare loadedUrl
     * with PAGES plus a page name.
     */
    private static final String PAGES = "file:///android_asset/cosmo/";

    /** The game's activity, over which SDKAgent opens the walls. */
    private Activity game;

    /**
     * Starts the stub server before any test builds an activity that fetches the ad config.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void startGame() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Without this wait getOffers could still be empty when a wall opens, and the list lengths
        // checked below would be zero.
        AdTestSupport.awaitAdConfig();
    }

    @After
    public void dropListener() {
        // activeListener is static: a listener left by the reward test would otherwise keep
        // collecting coins in later tests.
        SDKAgent.activeListener = null;
    }

    private WebActivity open(Intent intent) {
        // setup() runs the activity through create, start and resume, so by the time this returns
        // the activity has already picked and loaded its page from the intent extras.
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static String call(WebActivity page, String message) {
        // The WebView argument is null, so the bridge answers from the activity alone; the
        // returned string is what a page's prompt() call would receive.
        return JSBridge.callJsPrompt(page, null, message);
    }

    private static String loadedUrl(WebActivity page) {
        // Reads the WebView's shadow, because Robolectric renders nothing and only records the
        // last URL passed to loadUrl.
        return shadowOf((WebView) page.findViewById(ResUtils.getViewId("webView"))).getLastLoadedUrl();
    }

    @Test
    public void offerWallListsDetailsAndStartsTasks() throws Exception {
        assertTrue(SDKAgent.hasOffer());
        assertEquals(2, OfferManager.getInstance().getOffers(1).size());
        assertEquals("follow", OfferManager.getInstance().getOffers(2).get(0).tasktype);
        // Waits until every offer's icon is in the icon cache, so the list's icon field can be
        // checked against the cached file name.
        for (SelfAdData ad : OfferManager.getInstance().getOffers(0)) {
            AdTestSupport.await(() -> SdkEnv.getIconCache().isCached(ad.iconurl));
        }
        SDKAgent.showOffer();
        WebActivity wall = open(shadowOf(game).getNextStartedActivity());
        assertEquals(PAGES + "offerwall.htm", loadedUrl(wall));

        JSONArray list = new JSONObject(call(wall, "OfferBridge://offer/getOfferDatas?")).getJSONArray("list");
        assertEquals(4, list.length());
        assertEquals("Jelly Tower", list.getJSONObject(0).getString("title"));
        assertEquals(50, list.getJSONObject(0).getInt("coins"));
        // The delta of 0 requires an exchange of exactly 2; the detail page below shows "Earn 100"
        // for this offer, which matches its 50 coins times 2.
        assertEquals(2, list.getJSONObject(0).getDouble("exchange"), 0);
        // The icon comes back as a file URL into the ad cache, named by FileNameUtils from the
        // icon's file name.
        assertEquals("file:///" + SdkEnv.DIR_AD_CACHE + FileNameUtils.toFileName("icon_jelly.png"),
                list.getJSONObject(0).getString("icon"));

        // The text after "?" is an index into the list just fetched: 0 opens the first offer's
        // detail page.
        call(wall, "OfferBridge://offer/gotoTaskDetial?0");
        assertEquals(PAGES + "taskdetail.htm", loadedUrl(wall));
        JSONObject detail = new JSONObject(call(wall, "OfferBridge://offer/getTaskDetailData?"));
        assertEquals("Install Jelly Tower", detail.getString("title"));
        assertEquals("Earn 100", detail.getString("offerTipEarn"));
        // Back on a detail page returns to the wall instead of closing it, which is why both the
        // loaded URL and isFinishing are checked.
        wall.onBackPressed();
        assertEquals(PAGES + "offerwall.htm", loadedUrl(wall));
        assertFalse(wall.isFinishing());

        // Sending the user to the market also records this offer as the pending task, which the
        // task flow reads later.
        call(wall, "OfferBridge://offer/gotoMarket?0");
        assertEquals("market://details?id=com.example.jellytower&referrer=offerwall",
                shadowOf(wall).getNextStartedActivity().getDataString());
        assertEquals("com.example.jellytower", OfferManager.getInstance().getPendingTask().adData.pkgname);

        call(wall, "OfferBridge://offer/gotoTaskDetial?2");
        // For the offer at index 2, gotoFollow opens a web link rather than a market link and
        // records a pending task of type "follow".
        call(wall, "OfferBridge://offer/gotoFollow?");
        assertEquals("http://sdk-domain.example/social/candybomb", shadowOf(wall).getNextStartedActivity().getDataString());
        assertEquals("follow", OfferManager.getInstance().getPendingTask().type);
        // gotoOffer from a detail page goes back to the wall; the exit message that follows is
        // what finishes the activity.
        call(wall, "OfferBridge://offer/gotoOffer?");
        assertEquals(PAGES + "offerwall.htm", loadedUrl(wall));
        call(wall, "OfferBridge://offer/exit?");
        assertTrue(wall.isFinishing());
    }

    @Test
    public void moreWallListsAppsUnderTheConfigTitle() throws Exception {
        assertTrue(SDKAgent.hasMore());
        SDKAgent.showMore();
        WebActivity wall = open(shadowOf(game).getNextStartedActivity());
        assertEquals(PAGES + "morewall.htm", loadedUrl(wall));

        JSONObject data = new JSONObject(call(wall, "MoreBridge://more/getMoreDatas?"));
        assertEquals("More Free Games", data.getString("moreTitle"));
        assertEquals(3, data.getJSONArray("list").length());
        call(wall, "MoreBridge://more/gotoMarket?1");
        assertEquals("market://details?id=com.example.wordmeadow", shadowOf(wall).getNextStartedActivity().getDataString());
        assertNull(OfferManager.getInstance().getPendingTask());
        call(wall, "MoreBridge://more/exit?");
        assertTrue(wall.isFinishing());
    }

    @Test
    public void taskPaysItsRewardOnlyAfterItsDuration() throws Exception {
        List<Integer> rewards = new ArrayList<Integer>();
        SDKAgent.activeListener = (context, coins) -> rewards.add(coins);
        SDKAgent.showOffer();
        WebActivity wall = open(shadowOf(game).getNextStartedActivity());
        call(wall, "OfferBridge://offer/getOfferDatas?");
        call(wall, "OfferBridge://offer/gotoMarket?0");

        // AD_TYPE "task" opens the detail page for the pending task that gotoMarket just recorded.
        WebActivity task = open(new Intent(game, WebActivity.class).putExtra(WebActivity.AD_TYPE, "task"));
        assertEquals(PAGES + "taskdetail.htm", loadedUrl(task));
        assertEquals(1, new JSONObject(call(task, "OfferBridge://offer/getTaskDetailData?")).getInt("showTaskTitle"));
        // The result JSON is URL-encoded because it travels as the query part of the bridge
        // message.
        String claim = "OfferBridge://task/sendTaskResult?" + Uri.encode("{\"result\":1}");
        call(task, claim);
        // Idling the main looper runs anything the claim posted; the list stays empty because the
        // task started moments ago.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rewards.isEmpty());

        // Moving taskStartTime back 30 s makes the task old enough without waiting, so the same
        // claim then pays the offer's 100 coins exactly once.
        task.taskAdData.taskStartTime -= 30 * 1000;
        call(task, claim);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(100), rewards);
        // From a task page, gotoOffer finishes the activity instead of loading the wall.
        call(task, "OfferBridge://offer/gotoOffer?");
        assertTrue(task.isFinishing());
    }

    @Test
    public void adUrlLoadsThatPage() {
        String url = "http://sdk-domain.example/promo/pixelracer";
        // AD_URL skips the walls entirely: the activity loads exactly the URL it is given.
        WebActivity page = open(new Intent(game, WebActivity.class).putExtra(WebActivity.AD_URL, url));
        assertEquals(url, loadedUrl(page));
    }
}
