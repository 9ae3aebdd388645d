/*
 * Turns Appnext lifecycle callbacks for one AppnextInterstitial into log lines, loaded and loading
 * flag updates, and calls on that interstitial's own listener, each keyed by its adUnitId. The
 * loaded flag becomes true only in adLoaded. Opening, closing and errors all set it to false, so
 * after a show the interstitial reports not loaded until another adLoaded arrives. The listener is
 * fetched through getListener on each callback, so a listener set or removed later takes effect at
 * once.
 */
package com.valtedor.lib.events;

import c.m.AdLog;
import c.m.AdSdk;
import c.m.AppnextAdListener;
import c.m.AppnextInterstitial;

public class AppnextInterstitialClosure implements AppnextAdListener {
    final  AppnextInterstitial interstitial;

    public AppnextInterstitialClosure(AppnextInterstitial interstitial) {
        this.interstitial = interstitial;
    }

    @Override
    public void adLoaded() {
        AdLog.log("appnext", AdSdk.AD_TYPE_INTERSTITIAL, "load success");
        AppnextInterstitial.setLoaded(this.interstitial, true);
        AppnextInterstitial.setLoading(this.interstitial, false);
        // The listener is read twice; the null check guards only the value returned by the first
        // read.
        if (AppnextInterstitial.getListener(this.interstitial) != null) {
            AppnextInterstitial.getListener(this.interstitial).onAdLoaded(this.interstitial.adUnitId);
        }

    }

    @Override
    public void adClicked() {
        AdLog.log("appnext", AdSdk.AD_TYPE_INTERSTITIAL, "click");
        if (AppnextInterstitial.getListener(this.interstitial) != null) {
            AppnextInterstitial.getListener(this.interstitial).onAdClicked(this.interstitial.adUnitId);
        }

    }

    /**
     * Video completion is not forwarded for interstitials, so this callback does nothing.
     */
    @Override
    public void videoEnded() {
    }

    @Override
    public void onAdClosed() {
        AdLog.log("appnext", AdSdk.AD_TYPE_INTERSTITIAL, "close");
        AppnextInterstitial.setLoaded(this.interstitial, false);
        if (AppnextInterstitial.getListener(this.interstitial) != null) {
            AppnextInterstitial.getListener(this.interstitial).onAdClosed(this.interstitial.adUnitId);
        }

    }

    @Override
    public void adOpened() {
        AdLog.log("appnext", AdSdk.AD_TYPE_INTERSTITIAL, "show");
        // The loaded flag is cleared on open, not on close, so a shown ad never reports loaded.
        AppnextInterstitial.setLoaded(this.interstitial, false);
        if (AppnextInterstitial.getListener(this.interstitial) != null) {
            AppnextInterstitial.getListener(this.interstitial).onAdShown(this.interstitial.adUnitId);
        }

    }

    @Override
    public void adError(String error) {
        AdLog.log("appnext", AdSdk.AD_TYPE_INTERSTITIAL, "load failed " + "errorCode=" + error);
        AppnextInterstitial.setLoaded(this.interstitial, false);
        if (AppnextInterstitial.getListener(this.interstitial) != null) {
            AppnextInterstitial.getListener(this.interstitial).onAdFailed(this.interstitial.adUnitId);
        }

    }
}
