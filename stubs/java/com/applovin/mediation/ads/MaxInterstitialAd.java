/*
 * Stand-in for AppLovin MAX's MaxInterstitialAd: a plain full-screen ad (see MaxFullscreenAd).
 */
package com.applovin.mediation.ads;

import android.app.Activity;

public class MaxInterstitialAd extends MaxFullscreenAd {

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId);
    }
}
