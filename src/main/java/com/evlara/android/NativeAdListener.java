/*
 * Callbacks NativeAd uses to report load results, errors, impressions and clicks to the app.
 */
package com.evlara.android;

public interface NativeAdListener {

    void onError(int errorCode, String msg);

    void onLoaded(NativeAd ad);

    void onClick();

    void onImpress();
}
