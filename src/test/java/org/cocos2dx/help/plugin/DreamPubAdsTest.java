/*
 * Drives the game's ad commands on DreamPub under Robolectric against the StubServer, and checks
 * what each command leaves behind: views on screen, dialogs, started activities and lines in the
 * server's log. Every test first calls startWithAds. That starts the game through Game.start and
 * waits until OfferManager holds self ads whose icons are all in the SDK's image cache. The tests
 * look up views by resource name through find. The Game helpers run the main looper between a
 * command and its check.
 */
package org.cocos2dx.help.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import c.m.AdSdk;

import com.duapps.ad.video.VideoFullScreenActivity;
import com.valtedor.lib.activity.WebActivity;

import core.internal.OfferManager;
import core.internal.ResUtils;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The game's ad commands reach the SDK as written. */
@RunWith(RobolectricTestRunner.class)
public class DreamPubAdsTest {

    /**
     * The activity from the latest startWithAds, in which find looks up views.
     */
    private AppActivity game;

    /**
     * Runs once, before all the tests of this class, so every test talks to the same StubServer.
     */
    @BeforeClass
    public static void server() throws Exception {
        StubServer.start();
    }

    private void startWithAds() {
        game = Game.start();
        // The wait covers the icons as well as the list, so image loading is finished before a
        // test sends its first command.
        Game.await("the ad config", () -> !OfferManager.getInstance().getSelfAds().isEmpty()
                && OfferManager.getInstance().getSelfAds().stream().allMatch(ad -> AdSdk.getImageLoader().isCached(ad.getIconUrl())));
    }

    private View find(String id) {
        // The name is resolved through ResUtils at run time. A view that is not in the tree gives
        // null, which the tests use to tell that an ad was taken off.
        return game.findViewById(ResUtils.getViewId(id));
    }

    /** The native ad waits for of_umeng_start, takes the banner's place and gives it back. */
    @Test
    public void bannerAndNativeAd() {
        startWithAds();
        // The banner goes up on of_banner alone, before any level has started.
        DreamPub.of_banner();
        Game.idle();
        assertNotNull(find("cosmo_banner"));
        // Asked for before of_umeng_start, the native ad is not shown at all.
        DreamPub.of_oriad_play(10, 40, 300, 200);
        Game.idle();
        assertNull(find("cosmo_native"));

        // Starting level 3 is what turns of_oriad_can_play to 1.
        DreamPub.of_umeng_start(3);
        assertEquals(1, DreamPub.of_oriad_can_play());
        DreamPub.of_oriad_play(10, 40, 300, 200);
        Game.idle();
        // The four play arguments become left margin, top margin, width and height, so 10, 40, 300
        // and 200 here.
        FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) find("cosmo_native").getLayoutParams();
        assertEquals(List.of(10, 40, 300, 200), List.of(place.leftMargin, place.topMargin, place.width, place.height));
        // While the native ad shows, the banner is taken off.
        assertNull(find("cosmo_banner"));
        DreamPub.of_oriad_hide();
        Game.idle();
        assertNull(find("cosmo_native"));
        // of_oriad_hide puts the banner back in the place it left.
        assertNotNull(find("cosmo_banner"));
    }

    /** Interstitials from DreamPub's looper threads, the gift ad and the video ad. */
    @Test
    public void interstitialsGiftAndVideo() {
        startWithAds();
        Game.await("a cached ad image", () -> DreamPub.of_gift_ad_can_play() == 1);
        // The looper threads are counted before the request, so the wait below can tell when the
        // thread the request starts has ended.
        long loopingThreads = Game.loopingThreads();
        DreamPub.of_show_full_ad_1_fail();
        // The request runs on a DreamPub thread with its own looper, yet the dialog must still
        // appear, so the test waits rather than idling once.
        Game.await("the interstitial", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // The report written after the dialog closes carries page failed, fullscreen true and
        // showtype 2, and the test waits for it in the server's log.
        Game.await("its report", () -> StubServer.logText().contains("\"page\":\"failed\",\"fullscreen\":true,\"showtype\":2"));
        // Waiting for the count to fall back means this request's thread is gone before later
        // commands start their own.
        Game.await("the request's thread to end", () -> Game.loopingThreads() == loopingThreads);

        DreamPub.of_gift_ad_play();
        Game.idle();
        // Once of_gift_ad_can_play has reported 1, the gift ad shows as a dialog after a single
        // idle.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Game.await("a cached video", () -> DreamPub.of_vedio_can_play() == 1);
        DreamPub.of_vedio_play();
        // Right after of_vedio_play the read state is 9. The MAX rewarded path in MaxAdHelperTest
        // gives 1 instead.
        assertEquals(9, DreamPub.of_vedio_read_state());
        // The video plays in its own activity, so the test reads the next started intent.
        assertEquals(VideoFullScreenActivity.class.getName(), Game.nextStarted().getComponent().getClassName());
    }

    /** Icon, more apps, offers and the exit dialog. */
    @Test
    public void iconMoreOfferAndExit() {
        startWithAds();
        assertEquals(1, DreamPub.of_iconad_can_play());
        DreamPub.of_iconad_play();
        // The log is checked line by line, so a single report must carry both adtype icon and
        // action click.
        Game.await("the icon's click report", () -> Arrays.stream(StubServer.logText().split("\n"))
                .anyMatch(line -> line.contains("\"adtype\":\"icon\"") && line.contains("\"action\":\"click\"")));
        DreamPub.of_iconad_hide();

        // Both walls open WebActivity and differ only in the AD_TYPE extra, more or offer.
        assertEquals(1, DreamPub.of_more_can_play());
        DreamPub.of_more();
        assertEquals("more", wall());
        assertEquals(1, DreamPub.of_offer_has());
        DreamPub.of_offer_show();
        assertEquals("offer", wall());

        DreamPub.of_exit();
        Game.await("the exit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button keeps the game running. The positive button below finishes the
        // activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Game.idle();
        assertFalse(game.isFinishing());
        // Clearing the shadow's record makes the next wait see only the new dialog, not the one
        // just closed.
        ShadowAlertDialog.reset();
        DreamPub.of_exit();
        Game.await("the exit dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Game.idle();
        assertTrue(game.isFinishing());
    }

    /** The wall that WebActivity was started for, past what the icon ad opened. */
    private String wall() {
        Intent started = Game.nextStarted();
        // Intents without AD_TYPE, such as what the icon click started, are skipped. If none
        // carries it, nextStarted fails the test after its 20 s wait.
        while (started.getStringExtra(WebActivity.AD_TYPE) == null) {
            started = Game.nextStarted();
        }
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra(WebActivity.AD_TYPE);
    }

    /** No ads turns every ad check to 0, now and at the next start. */
    @Test
    public void noAdsTurnsEveryCheckOff() {
        startWithAds();
        // The restart below does not reset ib_noad, so the checks then run with the flag set after
        // a fresh start.
        DreamPub.of_noad_set();
        Game.start();
        assertTrue(DreamPub.ib_noad);
        long[] checks = {DreamPub.of_gift_ad_can_play(), DreamPub.of_more_can_play(), DreamPub.of_offer_has(),
                DreamPub.of_oriad_can_play(), DreamPub.of_iconad_can_play()};
        // Joining the five checks into one string makes a failure show all of them at once.
        assertEquals("[0, 0, 0, 0, 0]", Arrays.toString(checks));
        DreamPub.of_banner();
        Game.idle();
        // The view is looked up on DreamPub._activity, the activity of the second start, because
        // game still holds the first.
        assertNull(DreamPub._activity.findViewById(ResUtils.getViewId("cosmo_banner")));
    }
}
