/*
 * Loads and shows an Audience Network rewarded video for the adapter framework. loadAd applies the
 * shared SDK settings, destroys any earlier ad and requests a new one through a single reused
 * listener. The listener sends close, error, click, impression, view-end and reward events to
 * adsListener; the reward is sent only when needRewarded is set. isReady asks the SDK only and
 * ignores the ready flag, clearing ready only when the ad has been invalidated.
 */
package com.valtedor.lib.nads.ad.facebook;

import android.text.TextUtils;

import com.valtedor.lib.ads.common.Constant;
import com.valtedor.lib.ads.model.AdBase;
import com.valtedor.lib.nads.ad.VideoAdAdapter;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.zenratra.core.plugin.AppStart;
import com.zenratra.utils.DLog;

public class FacebookVideo extends VideoAdAdapter {

    RewardedVideoAd rewardedVideoAd = null;

    private RewardedVideoAdListener rewardedListener;

    @Override
    public void loadAd() {
        try {
            // Built once and reused; callbacks read the rewardedVideoAd field, so they act on the
            // current ad.
            if (rewardedListener == null) {
                rewardedListener = createAdListener();
            }

            if (!TextUtils.isEmpty(Constant.fbTestId)) {
                AdSettings.addTestDevice(Constant.fbTestId);
            }
            if (Constant.childDirected) {
                AdSettings.setMixedAudience(true);
            }
            if (!AudienceNetworkAds.isInitialized(AppStart.mApp)) {
                AudienceNetworkAds.initialize(AppStart.mApp);
            }

            // Unlike the interstitial, no init event is sent before start.
            adsListener.onAdStartLoad(adData);

            // The earlier ad is destroyed first, so only one rewarded video is held.
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy();
            }
            rewardedVideoAd = new RewardedVideoAd(AppStart.mApp, ((AdBase) adData).adId);

            // Request an ad
            rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig()
                    .withAdListener(rewardedListener)
                    .build());
        } catch (Exception e) {
            DLog.e("loadAd error", e);
        }
    }

    private RewardedVideoAdListener createAdListener() {
        return new RewardedVideoAdListener() {

            @Override
            public void onRewardedVideoCompleted() {
                adsListener.onAdViewEnd(adData);
                // The view-end event is always sent when playback completes, and the reward only
                // when the adapter asked for one.
                if (needRewarded) {
                    adsListener.onRewarded(adData);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                adsListener.onAdShow(adData);
                // The impression uses up readiness, so a shown video is not offered again.
                ready = false;
            }

            @Override
            public void onRewardedVideoClosed() {
                adsListener.onAdClosed(adData);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                ready = false;
                loading = false;
                adsListener.onAdError(adData, adError.getErrorCode() + " " + adError.getErrorMessage(), null);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                loading = false;
                ready = true;
                // Success is reported only while an ad object exists; ready is set either way.
                if (rewardedVideoAd != null) {
                    adsListener.onAdLoadSucceeded(adData);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                adsListener.onAdClicked(adData);
            }
        };
    }

    @Override
    public boolean isReady() {
        // Returns true whenever the SDK reports a loaded, valid ad, even after show has cleared
        // ready.
        if (rewardedVideoAd == null) {
            DLog.d("facebook rewardedVideoAd is null！ ready-> false!");
            return false;
        }
        if (!rewardedVideoAd.isAdLoaded()) {
            DLog.d("facebook rewardedVideoAd isAdLoaded is false ready-> false!!");
            return false;
        }
        if (rewardedVideoAd.isAdInvalidated()) {
            ready = false;
            DLog.d("facebook rewardedVideoAd isAdInvalidated() is false ready-> false!!!");
            return false;
        }
        return true;
    }

    @Override
    public void show(String page) {
        try {
            // Readiness is cleared before showing so it stays false even if show throws.
            ready = false;
            if (rewardedVideoAd != null) {
                ((AdBase) adData).page = page;
                rewardedVideoAd.show(rewardedVideoAd.buildShowAdConfig().build());
                ready = false;
            }
        } catch (Exception e) {
            DLog.e("show error", e);
        }
    }

    @Override
    public void onDestroy() {
        // The ad is released and the field cleared, so isReady returns false afterwards.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
        super.onDestroy();
    }

    @Override
    public String getName() {
        return "facebook";
    }
}
