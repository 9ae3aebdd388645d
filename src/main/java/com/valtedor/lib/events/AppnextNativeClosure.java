/*
 * Handles the outcome of one native load for the AppnextNative given at construction and logs
 * under "appnext". The listener told of it belongs to AppnextNative's shared instance, not
 * necessarily the object written to, and is skipped when null.
 */
package com.valtedor.lib.events;

import c.m.AdLog;
import c.m.AdSdk;
import c.m.AppnextNative;
import c.m.NativeAdsLoadListener;

import java.util.ArrayList;

/**
 * Native load callback; on success the new list replaces the old one and reading restarts at index
 * 0.
 */
public class AppnextNativeClosure implements NativeAdsLoadListener {
    /**
     * The object whose flags, ads and index each callback sets, and whose adData goes to the
     * listener.
     */
    final  AppnextNative nativeAd;

    public AppnextNativeClosure(AppnextNative nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public void onAdsLoaded(ArrayList ads) {
        // Loaded is set before loading is cleared, and the list is stored before the index is
        // reset.
        AppnextNative.setLoaded(this.nativeAd, true);
        AppnextNative.setLoading(this.nativeAd, false);
        AppnextNative.setAds(this.nativeAd, ads);
        AppnextNative.setIndex(this.nativeAd, 0);
        AdLog.log("appnext", AdSdk.AD_TYPE_NATIVE, "load success");
        if (AppnextNative.getInstance().listener != null) {
            AppnextNative.getInstance().listener.onAdLoaded(this.nativeAd.adData);
        }

    }

    @Override
    public void onError(String error) {
        AdLog.log("appnext", AdSdk.AD_TYPE_NATIVE, "load error , " + "errorCode=" + error);
        // Failure clears loaded but leaves loading and the previous ads unchanged.
        AppnextNative.setLoaded(this.nativeAd, false);
        if (AppnextNative.getInstance().listener != null) {
            AppnextNative.getInstance().listener.onAdFailed(this.nativeAd.adData);
        }

    }
}
