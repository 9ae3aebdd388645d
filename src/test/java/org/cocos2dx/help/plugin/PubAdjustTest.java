/*
 * Checks how DreamPub's analytics commands reach Umeng and Adjust, read back from the log lines
 * those classes write. It also checks how PubAdjust keeps coin-use and purchase totals in the
 * pub_adjust_count preferences to fire threshold events. count gives how often an exact text
 * occurs in a log. ShadowLog is cleared where only new lines should count.
 */
package org.cocos2dx.help.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/** Analytics through Umeng and Adjust, PubAdjust's thresholds and purchase counts. */
@RunWith(RobolectricTestRunner.class)
public class PubAdjustTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    private static int count(String text, String part) {
        // Pattern.quote keeps dots literal. The limit -1 keeps trailing empty parts, so parts
        // minus one equals matches; for example, "a x b x" split on "x" gives 3 parts, so 2.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void analyticsReachUmengAndAdjust() {
        Game.start();
        DreamPub.of_umeng_start(20);
        DreamPub.of_umeng_succ(20, 3);
        DreamPub.of_umeng_fail(21);
        DreamPub.of_umeng_buy("hammer", 2, 40);
        DreamPub.of_umeng_use("facebook_invite", 1, 1);

        String umeng = Game.log("MobclickAgent") + Game.log("UMGameAgent");
        // Start, success and fail each pair an onEventValue with the matching level call. Success
        // carries its 3 as the value, start and fail carry 1, and buy prices appear as floats.
        for (String line : new String[] {"onEventValue game_start_20 {level_begin=level_20} 1", "startLevel level_20",
                "onEventValue candy_succ_20 {level_succ=level_20} 3", "finishLevel level_20",
                "onEventValue game_fail_21 {level_fail=level_21} 1", "failLevel level_21", "buy hammer 2 40.0",
                "buy facebook_invite 1 1.0"}) {
            assertTrue(line + " in\n" + umeng, umeng.contains(line));
        }
        String adjust = Game.log("Adjust");
        assertTrue(adjust.contains("trackEvent 8u37co ")); // start_level_20
        assertTrue(adjust.contains("trackEvent 2rskfa ")); // facebook_invite
        // of_umeng_start also raises il_max_level, to 20 here.
        assertEquals(20, DreamPub.il_max_level);
    }

    @Test
    public void coinUseFiresTheLowestThresholdItCrossesOnce() {
        Game.start();
        DreamPub.of_umeng_use("coinuse_adjust", 1, 150);
        String adjust = Game.log("Adjust");
        // 150 coins used: the coin revenue event carries 150, and 100 is the only threshold
        // crossed.
        assertTrue(adjust.contains("trackEvent ykxjrp {} revenue=150.0 coin"));
        assertEquals(1, count(adjust, "trackEvent uhvxkq ")); // coinuse_100

        ShadowLog.clear();
        DreamPub.of_umeng_use("coinuse_adjust", 1, 100); // 250: no new threshold
        DreamPub.of_umeng_use("coinuse_adjust", 1, 400); // 650: crosses 300 and 500, only 300 fires
        adjust = Game.log("Adjust");
        // uhvxkq is absent, so a threshold that has fired does not fire again as the total grows.
        assertFalse(adjust.contains("uhvxkq"));
        assertEquals(1, count(adjust, "trackEvent bybfas ")); // coinuse_300
        assertFalse(adjust.contains("qjpbj4")); // coinuse_500
        DreamPub.of_umeng_use("coin_other", 1, 5000);
        // coin_other is not counted. The total stays at 650 from the three coinuse_adjust calls
        // (150 + 100 + 400).
        assertEquals(650, DreamPub._activity.getSharedPreferences("pub_adjust_count", Context.MODE_PRIVATE).getLong("coinused_count", 0));
    }

    @Test
    public void moneyPurchasesCountUpToTheEighthAndReportAnOrderOnce() {
        Game.start();
        // The count starts at 7, so the next counted purchase is the eighth.
        DreamPub._activity.getSharedPreferences("pub_adjust_count", Context.MODE_PRIVATE).edit().putLong("paymoney_count", 7).commit();
        DreamPub._adjust.of_track_moneypay("GPA.8", "com.gameone.candywitch.coin100");
        // Across the three calls the count goes from 7 to 9 and money_pay_times fires twice. The
        // repeated order GPA.8 reports its price to Umeng once.
        DreamPub._adjust.of_track_moneypay("GPA.8", "com.gameone.candywitch.coin100");
        DreamPub._adjust.of_track_moneypay("GPA.9", "unknown.sku");
        String adjust = Game.log("Adjust");
        assertTrue(adjust.contains("trackEvent l92exz {} revenue=0.99 USD orderId=GPA.8")); // money_pay
        assertTrue(adjust.contains("trackEvent z81r4h {} revenue=0.99 USD orderId=GPA.8")); // the item
        assertEquals(2, count(adjust, "trackEvent hnlyo0 ")); // money_pay_times
        assertEquals(1, count(adjust, "trackEvent rli9oa ")); // money_pay_8, and no money_pay_9
        assertEquals(9, DreamPub._activity.getSharedPreferences("pub_adjust_count", Context.MODE_PRIVATE).getLong("paymoney_count", 0));
        String umeng = Game.log("UMGameAgent");
        assertEquals(1, count(umeng, "pay 0.99 "));
        // The sku's last part, coin100, becomes the Umeng item money_coin100.
        assertTrue(umeng.contains("buy money_coin100 1 "));
    }
}
