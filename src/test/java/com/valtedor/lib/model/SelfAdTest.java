/*
 * Checks how a self-promoting ad from the ad config fills native ad fields, how a click is routed
 * by the ad's action, and how the image choosers depend on the image cache. Both tests wait for
 * the stub server's config, then look ads up by name in OfferManager's self-ad list. Show and
 * click events are confirmed by finding matching statistics POSTs in the stub server's log.
 */
package com.valtedor.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;

import c.m.AdSdk;
import c.m.ImageLoader;

import com.valtedor.lib.DownloadService;
import com.valtedor.lib.activity.WebActivity;

import core.internal.AdTestSupport;
import core.internal.OfferManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SelfAdTest {

    /**
     * Image and download URLs from the config are expected under this prefix, followed by the file
     * name.
     */
    private static final String IMAGES = "http://img.sdk-domain.example/res/1/";

    private Activity game;

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.start();
    }

    @Before
    public void startGame() throws Exception {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        AdTestSupport.awaitAdConfig();
    }

    /**
     * Throws with the missing name instead of returning null, so a config without that ad fails
     * the test with a clear message.
     */
    private static SelfAdData selfAd(String name) {
        for (SelfAdData ad : OfferManager.getInstance().getSelfAds()) {
            if (ad.name.equals(name)) {
                return ad;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void nativeAdShowsASelfAdAndOpensItByItsAction() throws Exception {
        NativeAdData nativeAd = new NativeAdData();
        nativeAd.setSelfAdData(selfAd("pixelracer_self"), AdSdk.AD_TYPE_NATIVE);
        assertEquals("Pixel Racer", nativeAd.getTitle());
        assertEquals("Race in pixels", nativeAd.getSDesc());
        assertEquals("Drift through pixel cities.", nativeAd.getLDesc());
        // Icon and image URLs are built as the IMAGES prefix plus the file names from the config.
        assertEquals(IMAGES + "icon_racer.png", nativeAd.getIconUrl());
        assertEquals(IMAGES + "land_racer.png", nativeAd.getImageUrl());

        ImageView image = new ImageView(game);
        // The image loads asynchronously, so the drawable only appears after the looper has run;
        // the test then expects a show event naming this ad.
        nativeAd.loadImage(image, nativeAd.getImageUrl());
        AdTestSupport.await(() -> image.getDrawable() != null);
        AdTestSupport.awaitPosted("\"action\":\"show\"", "\"name\":\"pixelracer_self\"");

        // This ad's click opens WebActivity with its promo page in AD_URL and posts a click event.
        nativeAd.adClick(game);
        Intent web = shadowOf(game).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://sdk-domain.example/promo/pixelracer", web.getStringExtra(WebActivity.AD_URL));
        AdTestSupport.awaitPosted("\"action\":\"click\"", "\"name\":\"pixelracer_self\"");

        // The same NativeAdData is reused with another ad; this ad's click starts DownloadService
        // with its apk URL instead of an activity.
        nativeAd.setSelfAdData(selfAd("wordmeadow_self"), AdSdk.AD_TYPE_NATIVE);
        nativeAd.adClick(game);
        Intent download = shadowOf(game).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals(IMAGES + "wordmeadow.apk", download.getStringExtra("download_url"));

        // This ad opens the market directly; unlike gotoMarket on the offer wall, it records no
        // pending task, so no reward can follow.
        nativeAd.setSelfAdData(selfAd("jellytower_self"), AdSdk.AD_TYPE_NATIVE);
        nativeAd.adClick(game);
        assertEquals("market://details?id=com.example.jellytower", shadowOf(game).getNextStartedActivity().getDataString());
        assertNull(OfferManager.getInstance().getPendingTask());
    }

    @Test
    public void choosersPickCachedImagesWhereTheySaySoAndPreloadTheOthers() throws Exception {
        SelfAdData ad = selfAd("jellytower_self");
        ImageLoader cache = AdSdk.getImageLoader();
        // Before any image is cached, isLoadImages is false and the landscape chooser has nothing
        // to return.
        assertFalse(ad.isLoadImages());
        assertNull(ad.getLandscapeImage());
        // The native chooser returns an image even while it is uncached and starts caching it;
        // once that is done, getLandscapeImage finds it and isLoadImages turns true.
        assertEquals("land_jelly.png", ad.getRandomImageByNative().imgurl);
        AdTestSupport.await(() -> cache.isCached(IMAGES + "land_jelly.png"));
        assertEquals("land_jelly.png", ad.getLandscapeImage().imgurl);
        assertTrue(ad.isLoadImages());

        // With only the landscape image cached, the general and exit choosers pick it, and the "p"
        // chooser returns null at first while the portrait image is fetched; once cached, it
        // returns that image.
        assertFalse(cache.isCached(IMAGES + "port_jelly.png"));
        assertEquals("land_jelly.png", ad.getRandomImage().imgurl);
        assertEquals("land_jelly.png", ad.getRandomImageByExit().imgurl);
        assertNull(ad.getRandomImageByType("p"));
        AdTestSupport.await(() -> cache.isCached(IMAGES + "port_jelly.png"));
        assertEquals("port_jelly.png", ad.getRandomImageByType("p").imgurl);
    }
}
