/*
 * Loads and shows an Audience Network interstitial for the adapter framework. loadAd applies the
 * shared SDK settings, destroys any earlier ad and requests a new one with all cache flags. One
 * listener, created once, turns SDK callbacks into adsListener events and keeps the ready and
 * loading flags current. isReady combines the SDK's loaded and invalidated checks with ready; show
 * clears ready before displaying, and onDestroy releases the ad.
 */
package com.valtedor.lib.nads.ad.facebook;

import android.text.TextUtils;

import com.valtedor.lib.ads.common.Constant;
import com.valtedor.lib.ads.model.AdBase;
import com.valtedor.lib.nads.ad.InterstitialAdAdapter;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.CacheFlag;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.zenratra.core.plugin.AppStart;
import com.zenratra.utils.DLog;

public class FacebookInterstitial extends InterstitialAdAdapter {

    InterstitialAd interstitialAd;
    private InterstitialAdListener interstitialListener;

    @Override
    public void loadAd() {
        try {
            if (!TextUtils.isEmpty(Constant.fbTestId)) {
                AdSettings.addTestDevice(Constant.fbTestId);
            }
            if (Constant.childDirected) {
                AdSettings.setMixedAudience(true);
            }

            if (!AudienceNetworkAds.isInitialized(AppStart.mApp)) {
                AudienceNetworkAds.initialize(AppStart.mApp);
            }

            // The listener is built once and reused; it reads the interstitialAd field when a
            // callback arrives, so it always checks the current ad.
            if (interstitialListener == null) {
                interstitialListener = createAdListener();
            }

            // Each load reports init and then start, even when reloading.
            adsListener.onAdInit(adData);
            adsListener.onAdStartLoad(adData);

            // The previous ad is destroyed before it is replaced, so only one interstitial is held
            // at a time.
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
            interstitialAd = new InterstitialAd(AppStart.mApp, ((AdBase) adData).adId);

            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig()
                    .withAdListener(interstitialListener)
                    .withCacheFlags(CacheFlag.ALL)
                    .build());
        } catch (Exception e) {
            DLog.e("loadAd error", e);
        }

    }

    @Override
    public boolean isReady() {
        // All three SDK checks must pass and ready must still be true; because show clears ready,
        // an ad already shown reports false even while the SDK still calls it loaded.
        if (interstitialAd == null) {
            DLog.d("facebook interstitial is null！ ready-> false!");
            return false;
        }
        if (!interstitialAd.isAdLoaded()) {
            DLog.d("facebook interstitial isAdLoaded is false ready-> false!!");
            return false;
        }
        if (interstitialAd.isAdInvalidated()) {
            DLog.d("facebook interstitial isAdInvalidated() is false ready-> false!!!");
            return false;
        }
        return ready;
    }

    @Override
    public void show(String page) {
        try {
            // Readiness is cleared before showing, so it stays false even if show throws.
            ready = false;
            // The page is stored on adData before display so later events carry it.
            if (interstitialAd != null) {
                ((AdBase) adData).page = page;
                interstitialAd.show(interstitialAd.buildShowAdConfig().build());
            }
        } catch (Exception e) {
            DLog.e("show error", e);
        }
    }

    private InterstitialAdListener createAdListener() {
        return new InterstitialAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Dismissal is reported as the ad being closed.
                adsListener.onAdClosed(adData);
            }

            public void onError(Ad ad, AdError adError) {
                ready = false;
                loading = false;
                adsListener.onAdError(adData, adError.getErrorCode() + " " + adError.getErrorMessage(), null);
            }

            public void onAdLoaded(Ad ad) {
                loading = false;
                // Success is reported only if the current ad is really loaded; otherwise ready
                // stays false and no event is sent.
                if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
                    ready = false;
                    return;
                }
                ready = true;
                adsListener.onAdLoadSucceeded(adData);
            }

            public void onAdClicked(Ad ad) {
                adsListener.onAdClicked(adData);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // The SDK's impression log is what counts as the ad being shown.
                adsListener.onAdShow(adData);
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }
        };
    }

    @Override
    public void onDestroy() {
        // The ad is released and the field cleared, so isReady returns false afterwards.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }

        super.onDestroy();
    }

    @Override
    public String getName() {
        return "facebook";
    }

}
