/*
 * Checks the leaderboard commands, with GameHelper and Games logging their calls. A submit without
 * login does nothing while signed out. A plain submit begins a user sign-in and then posts the
 * score, and show starts the board's activity. After a restart the player is signed in with no
 * prompt, and the highest level is submitted.
 */
package org.cocos2dx.help.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Leaderboards through GameHelper and the Games stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PubGoogleLeaderboardTest {

    private static final String BOARD = "CgkIleaderboardEAIQAQ";

    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    @Test
    public void submitSignsInFirstShowOpensTheBoardAndTheNextStartSignsInSilently() throws Exception {
        Game.start();
        DreamPub.of_google_submit_without_login(0, 40);
        // A fixed pause is used because there is no sign to wait for when nothing should happen.
        Thread.sleep(200);
        Game.idle();
        assertFalse(DreamPub._google_leader.of_is_signed());
        assertFalse(Game.log("Games").contains("submitScore"));

        DreamPub.of_google_submit(0, 70);
        // best=70 is the board's best after this submit.
        Game.await("the score", () -> Game.log("Games").contains("submitScore " + BOARD + " 70 best=70"));
        assertTrue(Game.log("GameHelper").contains("beginUserInitiatedSignIn"));

        DreamPub.of_goole_show();
        Intent board = Game.nextStarted();
        assertEquals(BOARD, board.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));

        DreamPub.of_set_max_level(12);
        Game.start();
        assertTrue(DreamPub._google_leader.of_is_signed());
        // The restart submits the highest level, 12, while the best stays 70.
        assertTrue(Game.log("Games").contains("submitScore " + BOARD + " 12 best=70"));
    }
}
