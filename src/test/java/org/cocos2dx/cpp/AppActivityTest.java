/*
 * Starts the game through Game.start and checks what the activity's start wires up: the DreamPub
 * and MaxAdHelper statics point at the activity, the _pay and _facebook plugins exist, and run
 * events are logged. The run streak is stored in the "pub_adjust_count" preferences, which are
 * seeded before the start. The reward listener registered on SDKAgent is then called directly to
 * check that coins reach the activity's buy handler.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.valtedor.lib.SDKAgent;

import org.cocos2dx.help.plugin.DreamPub;
import org.cocos2dx.help.plugin.Game;
import org.cocos2dx.help.plugin.MaxAdHelper;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    /** The start creates the plugins, gives them the activity's life and tracks the run streak. */
    @Test
    public void startCreatesThePluginsAndTracksTheRunStreak() {
        SharedPreferences counts = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("pub_adjust_count", Context.MODE_PRIVATE);
        // Seeds a streak of 3 days ending yesterday; commit writes the values at once, so the
        // start reads them.
        counts.edit().putLong("run_continue_days_count", 3)
                .putLong("run_continue_last_day", DreamPub.of_get_yesterday_number()).commit();

        AppActivity activity = Game.start();

        assertSame(activity, DreamPub._activity);
        assertSame(activity, MaxAdHelper._activity);
        assertNotNull(DreamPub._pay);
        assertNotNull(DreamPub._facebook);
        String adjust = Game.log("Adjust");
        assertTrue(adjust, adjust.contains("trackEvent etxg2f ")); // run_times
        assertTrue(adjust, adjust.contains("trackEvent p2bg2h ")); // run_4: yesterday's streak of 3 grew
        // A streak of 3 ending yesterday plus today's run gives 4, and the last day moves to
        // today.
        assertEquals(4, counts.getLong("run_continue_days_count", 0));
        assertEquals(DreamPub.of_get_today_number(), counts.getLong("run_continue_last_day", 0));
        // The stored last day is already today, so this run leaves the count at 4.
        DreamPub._adjust.of_track_run_game(); // a second run the same day keeps the streak
        assertEquals(4, counts.getLong("run_continue_days_count", 0));
        // onStart reached the leaderboard plugin: its silent sign-in failed, as nobody signed in yet
        assertEquals(1, DreamPub._google_leader.ggs_signin_count);
        assertFalse(DreamPub._google_leader.of_is_signed());

        // The listener runs here with 5 coins, and the activity logs them as an OFFER_REWARD
        // purchase.
        SDKAgent.activeListener.onReward(activity, 5);
        assertTrue(Game.log("AppActivity").contains("buyItemOk OFFER_REWARD:5"));
    }
}
