/*
 * Initializes the Audience Network SDK once per process, returning early when it is already
 * initialized. The builder's init listener logs the result and, when initialization fails, calls
 * the plain initialize again once for that callback. Exceptions are only logged.
 */
package com.valtedor.lib.nads.ad.facebook;

import com.facebook.ads.AudienceNetworkAds;
import com.zenratra.core.plugin.AppStart;
import com.zenratra.utils.DLog;

public class FacebookSDK {

    public static void initAd() {
        try {
            if (AudienceNetworkAds.isInitialized(AppStart.mApp)) {
                DLog.d("FacebookSDK", "initAd", null, "facebook Has been loaded!");
                return;
            }
            // The SDK is initialized plainly first and then again through the builder, which is
            // the only path that reports a result.
            AudienceNetworkAds.initialize(AppStart.mApp);
            AudienceNetworkAds.buildInitSettings(AppStart.mApp)
                    .withInitListener(new AudienceNetworkAds.InitListener() {
                        @Override
                        public void onInitialized(AudienceNetworkAds.InitResult initResult) {
                            if (!initResult.isSuccess()) {
                                AudienceNetworkAds.initialize(AppStart.mApp);
                            }
                            if (DLog.isDebug()) {
                                DLog.d("FacebookSDK onInitialized initResult: " + initResult.getMessage());
                            }
                        }
                    }).initialize();
        } catch (Exception e) {
            DLog.e(e);
        }
    }
}
