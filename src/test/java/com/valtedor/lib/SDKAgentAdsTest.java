/*
 * Drives SDKAgent's self-ad formats on a plain host activity once OfferManager's ad config has
 * loaded. The formats are banner, native, interstitial, gift, icon and exit. Each test shows an
 * ad, finds its views through ResUtils ids, and checks what it displays, what it starts on a click
 * and what report the stub server receives. Images load asynchronously through AdSdk's image
 * loader, so tests wait with AdTestSupport.await for a drawable, or for a cached URL, before
 * reading what an ad shows.
 */
package com.valtedor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import c.m.AdSdk;

import com.valtedor.lib.activity.WebActivity;

import core.internal.AdTestSupport;
import core.internal.OfferManager;
import core.internal.ResUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SDKAgentAdsTest {

    /**
     * The prefix of every image URL the self ads use; the tests append a file name to it.
     */
    private static final String IMAGES = "http://img.sdk-domain.example/res/1/";

    private Activity game;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void startGame() throws Exception {
        // A fresh host activity for each test, so views added by one test are not found in the
        // next.
        game = Robolectric.buildActivity(Activity.class).setup().get();
        AdTestSupport.awaitAdConfig();
    }

    private View find(String id) {
        // Maps a view name to its id at runtime through ResUtils.
        return game.findViewById(ResUtils.getViewId(id));
    }

    /** Asked for before the ad config has loaded, the banner shows once it has, unless hidden. */
    @Test
    public void bannerShowsASelfAdAtTheBottomUntilHidden() throws Exception {
        // load starts a new config fetch, so the show request below is still pending when hide
        // arrives.
        OfferManager.getInstance().load();
        SDKAgent.showBanner(game);
        SDKAgent.hideBanner(game);
        AdTestSupport.awaitAdConfig();
        shadowOf(Looper.getMainLooper()).idle();
        // A hide issued before the config loaded cancels the pending show: no banner appears once
        // the config has loaded.
        assertNull(find("cosmo_banner"));

        OfferManager.getInstance().load();
        SDKAgent.showBanner(game);
        // Just after a reload the banner is not there yet; it is added once the config arrives.
        assertNull(find("cosmo_banner"));
        AdTestSupport.await(() -> find("cosmo_banner") != null);
        View banner = find("cosmo_banner");
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        String title = ((TextView) find("cosmo_banner_title")).getText().toString();
        assertTrue(title, title.matches("Jelly Tower|Pixel Racer|Word Meadow"));
        assertTrue(((TextView) find("cosmo_banner_action")).getText().toString().matches("Play now|Start now"));
        AdTestSupport.await(() -> ((ImageView) find("cosmo_banner_icon")).getDrawable() != null);
        // The icon of the self ad whose title the banner shows must match the "res" field of the
        // posted show report.
        String icon = OfferManager.getInstance().getSelfAds().stream().filter(ad -> ad.title.equals(title)).findFirst().get().icon;
        AdTestSupport.awaitPosted("\"adtype\":\"banner\"", "\"action\":\"show\"", "\"res\":\"" + icon + "\"");

        SDKAgent.hideBanner(game);
        assertNull(find("cosmo_banner"));
    }

    @Test
    public void nativeAdSitsAtItsPlaceUntilHidden() throws Exception {
        assertTrue(SDKAgent.hasNative("main"));
        // The four numbers are width, height, left margin and top margin, in the order asserted
        // below.
        SDKAgent.showNative(game, 300, 200, 10, 40, "main");
        View view = find("cosmo_native");
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals(List.of(300, 200, 10, 40), List.of(params.width, params.height, params.leftMargin, params.topMargin));
        assertFalse(((TextView) find("cosmo_native_title")).getText().toString().isEmpty());
        AdTestSupport.await(() -> ((ImageView) find("cosmo_native_image")).getDrawable() != null);
        AdTestSupport.awaitPosted("\"adtype\":\"native\"", "\"action\":\"show\"");

        SDKAgent.hideNative(game);
        assertNull(find("cosmo_native"));
    }

    /** From DreamPub's looper thread; only Pixel Racer's portrait image is cached at first. */
    @Test
    public void interstitialOpensItsAdOnATapAndCloses() throws Exception {
        // Only Pixel Racer's portrait image is cached, so the interstitial must pick that ad.
        AdSdk.getImageLoader().preload(IMAGES + "port_racer.png");
        AdTestSupport.await(() -> AdSdk.getImageLoader().isCached(IMAGES + "port_racer.png"));
        SDKAgent.setLevel(7);
        // Shown from a thread other than the main one; the dialog still appears and the await
        // below waits for it.
        new Thread(() -> SDKAgent.showInterstitial(true, 1, "pause")).start();
        AdTestSupport.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(IMAGES + "port_racer.png", dialog.findViewById(ResUtils.getViewId("cosmo_interstitial_image")).getTag());
        dialog.findViewById(ResUtils.getViewId("cosmo_interstitial_image")).performClick();
        assertFalse(dialog.isShowing());
        Intent web = shadowOf(game).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://sdk-domain.example/promo/pixelracer", web.getStringExtra(WebActivity.AD_URL));
        // The posted click report carries level 7 from setLevel, showtype 1 and page "pause" from
        // the showInterstitial call, and the image file name without its prefix.
        AdTestSupport.awaitPosted("\"adtype\":\"interstitial\"", "\"action\":\"click\"", "\"level\":7",
                "\"name\":\"pixelracer_self\"", "\"res\":\"port_racer.png\"", "\"page\":\"pause\"", "\"showtype\":1");

        // A second show, from the test thread, opens a new dialog; closing it with the close
        // button starts nothing.
        SDKAgent.showInterstitial(false, 2, "failed");
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotEquals(dialog, second);
        second.findViewById(ResUtils.getViewId("cosmo_interstitial_close")).performClick();
        assertFalse(second.isShowing());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /** A landscape screen takes landscape images. */
    @Test
    @Config(qualifiers = "land")
    public void giftIsReadyOnceAnImageIsCached() throws Exception {
        // Right after startup no image is cached yet, so the gift is not ready until one is.
        assertFalse(SDKAgent.hasInterstitialGift("gift"));
        AdTestSupport.await(() -> SDKAgent.hasInterstitialGift("gift"));
        SDKAgent.showInterstitialGift("gift");
        Object image = ShadowDialog.getLatestDialog().findViewById(ResUtils.getViewId("cosmo_interstitial_image")).getTag();
        // With landscape qualifiers, the image shown is one of the land_ images.
        assertTrue(String.valueOf(image), String.valueOf(image).matches(IMAGES + "land_\\w+\\.png"));
    }

    @Test
    public void iconStaysUntilHiddenThenTheNextIsPicked() throws Exception {
        // All three icon images must be cached before any icon is picked.
        AdTestSupport.await(() -> AdSdk.getImageLoader().isCached(IMAGES + "icon_jelly.png")
                && AdSdk.getImageLoader().isCached(IMAGES + "icon_racer.png") && AdSdk.getImageLoader().isCached(IMAGES + "icon_word.png"));
        // Hiding first means the next icon request makes a fresh pick.
        SDKAgent.hideIcon(game);
        assertTrue(SDKAgent.hasIcon());
        String first = clickIcon();
        assertTrue(SDKAgent.hasIcon());
        // Without a hide, a second click opens the same ad as the first.
        assertEquals(first, clickIcon());
        AdTestSupport.awaitPosted("\"adtype\":\"icon\"", "\"action\":\"click\"");

        SDKAgent.hideIcon(game);
        assertTrue(SDKAgent.hasIcon());
        // After a hide, a different ad is picked.
        assertNotEquals(first, clickIcon());
    }

    /**
     * The click may start an activity or a service; its URI string is returned so that two clicks
     * can be compared.
     */
    private String clickIcon() {
        SDKAgent.iconClick();
        Intent activity = shadowOf(game).getNextStartedActivity();
        return (activity != null ? activity : shadowOf(game).getNextStartedService()).toUri(0);
    }

    /** The exit ad's image shows once one is cached. */
    @Test
    public void exitDialogTellsTheListenerAndExitFinishesTheGame() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // onExit calls SDKAgent.exit, which must finish the host activity; onNo only records the
        // call.
        ExitListener listener = new ExitListener() {
            @Override
            public void onExit() {
                calls.add("exit");
                SDKAgent.exit(game);
            }

            @Override
            public void onNo() {
                calls.add("no");
            }
        };
        SDKAgent.showExit(game, listener);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No self ad has its images loaded yet, so the dialog has no custom view.
        assertNull(shadowOf(dialog).getView());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs whatever the click posted to the main looper before the calls are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("no"), calls);
        assertFalse(game.isFinishing());

        // Once some self ad has its images loaded, the next exit dialog shows an ImageView whose
        // tag is set.
        AdTestSupport.await(() -> OfferManager.getInstance().getSelfAds().stream().anyMatch(ad -> ad.isLoadImages()));
        SDKAgent.showExit(game, listener);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(((ImageView) shadowOf(dialog).getView()).getTag());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("no", "exit"), calls);
        // The positive button led to onExit and then SDKAgent.exit, which finished the game.
        assertTrue(game.isFinishing());
    }
}
