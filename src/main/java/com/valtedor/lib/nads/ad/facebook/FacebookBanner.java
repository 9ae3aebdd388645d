/*
 * Wraps an Audience Network banner as a BannerAdAdapter. loadAd applies the shared SDK settings,
 * builds an AdView sized from the banner style and the screen density, and sends start, success,
 * error and click events to adsListener. The needsLoad flag gates loading: a successful load
 * clears it, so later loadAd calls return early until loadAdBanner sets it again. getBannerView
 * hands out the view and clears ready, so isReady stays false until another load succeeds.
 */
package com.valtedor.lib.nads.ad.facebook;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.valtedor.lib.ads.common.Constant;
import com.valtedor.lib.ads.model.AdBase;
import com.valtedor.lib.nads.ad.BannerAdAdapter;
import com.valtedor.lib.nads.service.AdConfigService;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.zenratra.core.plugin.AppStart;
import com.zenratra.utils.DLog;

public class FacebookBanner extends BannerAdAdapter {

    /**
     * Starts true and is cleared only in onAdLoaded, so a failed request leaves it set and the
     * next loadAd call tries again.
     */
    boolean needsLoad = true;
    private AdView adView;

    @Override
    public void loadAd() {
        // A banner that has already loaded, or an adapter with no adData, makes no new request.
        if (!needsLoad || adData == null) {
            return;
        }
        try {
            // The test device is registered only when a non-empty test id is configured.
            if (!TextUtils.isEmpty(Constant.fbTestId)) {
                AdSettings.addTestDevice(Constant.fbTestId);
            }
            if (Constant.childDirected) {
                AdSettings.setMixedAudience(true);
            }
            // The SDK is initialized here if it is not yet, so loading works even when
            // FacebookSDK.initAd has not run.
            if (!AudienceNetworkAds.isInitialized(AppStart.mApp)) {
                AudienceNetworkAds.initialize(AppStart.mApp);
            }

            // adData must be an AdBase; any other type throws, and the catch below only logs it.
            adId = ((AdBase) adData).adId;

            // Style 0 gives a fixed 320 by 50 dp box; at density 2.0 that is 640 by 100 pixels.
            if (AdConfigService.banner_style == 0) {
                adView = new AdView(AppStart.mApp, adId, AdSize.BANNER_HEIGHT_50);
                LayoutParams params = new LayoutParams((int) (com.valtedor.lib.ads.common.AdSize.density * 320), (int) (com.valtedor.lib.ads.common.AdSize.density * 50));
                adView.setLayoutParams(params);
            } else {
                // Other styles fill the parent's width, and the configured unit picks the height:
                // 728 gives 90 dp with a 90-high banner, 468 gives a 60 dp box around a 50-high
                // banner, and any other unit gives 50 dp.
                switch (com.valtedor.lib.ads.common.AdSize.adSize) {
                    case ADSIZE_UNIT_728:
                        adView = new AdView(AppStart.mApp, adId, AdSize.BANNER_HEIGHT_90);
                        LayoutParams params728 = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (com.valtedor.lib.ads.common.AdSize.density * 90));
                        adView.setLayoutParams(params728);
                        break;
                    case ADSIZE_UNIT_468:
                        adView = new AdView(AppStart.mApp, adId, AdSize.BANNER_HEIGHT_50);
                        LayoutParams params468 = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (com.valtedor.lib.ads.common.AdSize.density * 60));
                        adView.setLayoutParams(params468);
                        break;
                    default:
                        adView = new AdView(AppStart.mApp, adId, AdSize.BANNER_HEIGHT_50);
                        LayoutParams defaultParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (com.valtedor.lib.ads.common.AdSize.density * 50));
                        adView.setLayoutParams(defaultParams);
                }
            }

            adView.setGravity(Gravity.BOTTOM);
            // Start is reported before the request, so a failure is always preceded by a start
            // event.
            adsListener.onAdStartLoad(adData);
            adView.loadAd(adView.buildLoadAdConfig().withAdListener(createAdListener()).build());


        } catch (Exception e) {
            DLog.e("loadAd error", e);
        }
    }

    public void loadAdBanner() {
        needsLoad = true;
        loadAd();
    }

    private AdListener createAdListener() {
        return new AdListener() {

            public void onAdLoaded(Ad ad) {
                // Marks the banner as showable and stops further loadAd calls until loadAdBanner
                // resets needsLoad.
                ready = true;
                needsLoad = false;
                loading = false;
                adsListener.onAdLoadSucceeded(adData);
            }

            public void onError(Ad ad, AdError adError) {
                ready = false;
                loading = false;
                // The error text is the SDK error code, a space, and the SDK message.
                adsListener.onAdError(adData, adError.getErrorCode() + " " + adError.getErrorMessage(), null);
            }

            public void onAdClicked(Ad ad) {
                adsListener.onAdClicked(adData);
            }

            // Impressions are not passed on for banners.
            @Override
            public void onLoggingImpression(Ad ad) {
            }
        };
    }

    @Override
    public View getBannerView() {
        // Handing out the view uses up readiness, so a second caller sees isReady false.
        ready = false;
        return adView;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public String getName() {
        return "facebook";
    }


}
