/*
 * Stand-in for the full-screen ads of AppLovin MAX (plain ad stand-in, no network): loadAd posts
 * onAdLoaded on the main looper, isReady is true after a load until the ad is shown, showAd posts
 * onAdDisplayed, the rewarded steps (MaxRewardedAd), then onAdHidden; showing an ad that is not
 * ready posts onAdDisplayFailed.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

abstract class MaxFullscreenAd {

    final MaxAd ad;
    MaxAdListener listener;
    boolean ready;

    MaxFullscreenAd(String adUnitId) {
        ad = new MaxAd(adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds, unlike MAX, which can report onAdLoadFailed.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                ready = true;
                listener.onAdLoaded(ad);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (!ready) {
                    listener.onAdDisplayFailed(ad, new MaxError(-24, "No ad is ready to show"));
                    return;
                }
                ready = false;
                listener.onAdDisplayed(ad);
                // Runs at once, whereas MAX hides only when the user closes the ad.
                played();
                listener.onAdHidden(ad);
            }
        });
    }

    /** What happens between display and hide; a rewarded ad plays and rewards here. */
    void played() {
    }
}
