/*
 * Checks MaxAdHelper's rewarded video and interstitial paths. Here, a MAX load posts onAdLoaded on
 * the main looper, and a show runs display, reward and hide in one posted task, so one idle after
 * a show finishes it. Results are read from DreamPub's video state, the AppActivity and Adjust log
 * lines, the DBV3Adapter user data and the interstitial shared preferences.
 */
package org.cocos2dx.help.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zenratra.sdk.dataacqu.data.DBV3Adapter;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** MAX rewarded video and interstitials. */
@RunWith(RobolectricTestRunner.class)
public class MaxAdHelperTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void rewardedVideoRewardsTheGameAndIsCounted() throws Exception {
        Game.start();
        // This is already true after start, so the video loaded during Game.start's idle.
        assertTrue(MaxAdHelper.of_can_show_video("shop"));
        MaxAdHelper.of_show_video("shop", 7);
        Game.idle();
        // The state reads 1 once after the reward and then 0, so reading it consumes it.
        assertEquals(1, DreamPub.of_vedio_read_state());
        assertEquals(0, DreamPub.of_vedio_read_state());
        String game = Game.log("AppActivity");
        assertTrue(game, game.contains("buyItemOk VIDEO_PLAY_SUCC"));
        // The game hears of the show as ad unit, ad type, network and page joined by colons.
        assertTrue(game, game.contains("buyItemOk ON_AD_SHOW:YOUR_REWARDED_AD_UNIT_ID:video:AppLovin:shop"));
        String adjust = Game.log("Adjust");
        assertTrue(adjust, adjust.contains("ad_adtype=video") && adjust.contains("ad_page=shop") && adjust.contains("level_id=7"));
        // The revenue reaches Adjust under source applovin_max_sdk even though MaxAd reports 0.
        assertTrue(adjust, adjust.contains("trackAdRevenue applovin_max_sdk"));
        assertTrue(DBV3Adapter.getInstance(DreamPub._activity).getUserDatas().toString().contains("ad_count_video"));
        // A show clears isReady, so true here means the hide started a new load.
        assertTrue(MaxAdHelper.of_can_show_video("shop")); // loaded again after it was hidden
    }

    @Test
    public void interstitialsAlternateBelowLevelFifty() throws Exception {
        Game.start();
        MaxAdHelper.m_inter_reload_count = 4; // four failed loads earlier in the session
        assertTrue(MaxAdHelper.of_can_show_inter("pause", 10));
        MaxAdHelper.of_show_inter("pause", 10);
        Game.idle();
        assertEquals(0, MaxAdHelper.m_inter_reload_count); // the load after the show succeeded
        assertTrue(Game.log("Adjust").contains("ad_adtype=interstitial"));
        assertTrue(Game.log("AppActivity").contains("ON_AD_SHOW:YOUR_INTERSTITIAL_AD_UNIT_ID:interstitial:AppLovin:pause"));
        assertTrue(DBV3Adapter.getInstance(DreamPub._activity).getUserDatas().toString().contains("ad_count_interstitial"));
        // At levels below 50 the check alternates: false right after a show, then true.
        assertFalse(MaxAdHelper.of_can_show_inter("pause", 10));
        assertTrue(MaxAdHelper.of_can_show_inter("pause", 10));

        MaxAdHelper.of_show_inter("pause", 60);
        Game.idle();
        // At level 60 the check is true right after a show, with no alternation.
        assertTrue(MaxAdHelper.of_can_show_inter("pause", 60));
        DBV3Adapter.getInstance(DreamPub._activity).getUserDatas(); // leaves the shared buffer empty
        MaxAdHelper.of_save_file("inter_file", "pause");
        // The test only needs the stored play time to be above 0.
        assertTrue(DreamPub._activity.getSharedPreferences("inter_file", Context.MODE_PRIVATE)
                .getLong(MaxAdHelper.CACHE_FILE_KEY_INTERSTITIAL_PLAY_TIME, 0) > 0);
    }
}
