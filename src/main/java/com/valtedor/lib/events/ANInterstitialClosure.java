/*
 * Records the outcome of one native-ad load on the given ANInterstitial through its static
 * setters, then tells the shared AppnextNative listener, if one is set. Success stores the ad list
 * and clears the loading flag; an error only clears the loaded flag.
 */
package com.valtedor.lib.events;

import c.m.ANInterstitial;
import c.m.AdLog;
import c.m.AdSdk;
import c.m.AppnextNative;
import c.m.NativeAdsLoadListener;

import java.util.ArrayList;

public class ANInterstitialClosure implements NativeAdsLoadListener {
    final  ANInterstitial interstitial;

    public ANInterstitialClosure(ANInterstitial interstitial) {
        this.interstitial = interstitial;
    }

    @Override
    public void onAdsLoaded(ArrayList ads) {
        ANInterstitial.setLoaded(this.interstitial, true);
        ANInterstitial.setLoading(this.interstitial, false);
        ANInterstitial.setAds(this.interstitial, ads);
        // The index starts at 0 for the newly stored list.
        ANInterstitial.setIndex(this.interstitial, 0);
        AdLog.log("annative", AdSdk.AD_TYPE_INTERSTITIAL, "load success");
        if (AppnextNative.getInstance().listener != null) {
            // The callback carries the interstitial's ad unit id, not the loaded ads.
            AppnextNative.getInstance().listener.onAdLoaded(this.interstitial.adUnitId);
        }

    }

    @Override
    public void onError(String error) {
        AdLog.log("annative", AdSdk.AD_TYPE_INTERSTITIAL, "load error , " + "errorCode=" + error);
        ANInterstitial.setLoaded(this.interstitial, false);
        if (AppnextNative.getInstance().listener != null) {
            AppnextNative.getInstance().listener.onAdFailed(this.interstitial.adUnitId);
        }

    }
}
