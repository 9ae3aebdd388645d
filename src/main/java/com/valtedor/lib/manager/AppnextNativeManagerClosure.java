/*
 * Applies the same success and error handling as the native interstitial relay, but to an
 * AppnextNativeManager, and passes the manager's current ad to the shared AppnextNative listener.
 * The constructor is package-private, so only classes in this package can create the relay.
 */
package com.valtedor.lib.manager;

import c.m.AdLog;
import c.m.AdSdk;
import c.m.AppnextNative;
import c.m.AppnextNativeManager;
import c.m.NativeAdsLoadListener;

import java.util.ArrayList;

public class AppnextNativeManagerClosure implements NativeAdsLoadListener {
    final  AppnextNativeManager manager;

    AppnextNativeManagerClosure(AppnextNativeManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAdsLoaded(ArrayList ads) {
        AppnextNativeManager.setLoaded(this.manager, true);
        AppnextNativeManager.setLoading(this.manager, false);
        AppnextNativeManager.setAds(this.manager, ads);
        AppnextNativeManager.setIndex(this.manager, 0);
        AdLog.log("appnext", AdSdk.AD_TYPE_NATIVE, "load success");
        if (AppnextNative.getInstance().listener != null) {
            // getAd runs after the new list and the 0 index are stored, so the four setters must
            // stay ahead of this call.
            AppnextNative.getInstance().listener.onAdLoaded(AppnextNativeManager.getAd(this.manager));
        }

    }

    @Override
    public void onError(String error) {
        AdLog.log("appnext", AdSdk.AD_TYPE_NATIVE, "load error , " + "errorCode=" + error);
        AppnextNativeManager.setLoaded(this.manager, false);
        if (AppnextNative.getInstance().listener != null) {
            // On error, getAd reads whatever list and index the manager already held.
            AppnextNative.getInstance().listener.onAdFailed(AppnextNativeManager.getAd(this.manager));
        }

    }
}
