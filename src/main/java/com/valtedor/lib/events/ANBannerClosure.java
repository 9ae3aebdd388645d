/*
 * Handles the outcome of one native banner load by writing it into the ANBanner given at
 * construction through ANBanner's static setters. It then logs under "annative" and tells the
 * listener of AppnextNative's shared instance, passing the banner's adData. No listener is called
 * when none is set.
 */
package com.valtedor.lib.events;

import c.m.ANBanner;
import c.m.AdLog;
import c.m.AdSdk;
import c.m.AppnextNative;
import c.m.NativeAdsLoadListener;

import java.util.ArrayList;

public class ANBannerClosure implements NativeAdsLoadListener {
    /**
     * The banner that every callback writes to and reports.
     */
    final  ANBanner banner;

    public ANBannerClosure(ANBanner banner) {
        this.banner = banner;
    }

    @Override
    public void onAdsLoaded(ArrayList ads) {
        // The banner is reset before the new ad list and index are stored, so the fresh list
        // starts at position 0.
        this.banner.reset();
        // The loading flag is cleared even when the list is empty.
        ANBanner.setLoading(this.banner, false);
        ANBanner.setAds(this.banner, ads);
        ANBanner.setIndex(this.banner, 0);
        AdLog.log("annative", AdSdk.AD_TYPE_BANNER, "load success");
        if (AppnextNative.getInstance().listener != null) {
            AppnextNative.getInstance().listener.onAdLoaded(this.banner.adData);
        }

    }

    @Override
    public void onError(String error) {
        // A failed load clears only the loaded flag; the loading flag is left as it was.
        AdLog.log("annative", AdSdk.AD_TYPE_BANNER, "load error , " + "errorCode=" + error);
        ANBanner.setLoaded(this.banner, false);
        if (AppnextNative.getInstance().listener != null) {
            AppnextNative.getInstance().listener.onAdFailed(this.banner.adData);
        }

    }
}
