/*
 * Abstract callback set for ad events on an AdBase, extending the library's ads AdListener.
 * Subclasses must handle no-fill, load success and errors, while the other lifecycle hooks, such
 * as clicks, rewards and closing, do nothing by default.
 */
package com.valtedor.lib;

import com.valtedor.lib.model.AdBase;

public abstract class AdListener extends com.valtedor.lib.ads.AdListener {

    public abstract void onAdNoFound(AdBase ad);

    public abstract void onAdLoadSucceeded(AdBase ad);

    public void onAdStartLoad(AdBase ad) {
    }

    public void onAdView(AdBase ad){

    }

    public abstract void onAdError(AdBase ad, String adName, Exception e);

    public void onAdClicked(AdBase ad){

    }
    public void onAdShow(AdBase ad){

    }

    public void onRewarded(AdBase ad){

    }

    public void onAdClosed(AdBase ad){

    }

    public void onAdViewEnd(AdBase ad){

    }

    public void onAdInit(AdBase ad, String adName){

    }
}
