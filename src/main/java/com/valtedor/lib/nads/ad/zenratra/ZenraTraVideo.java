/*
 * Runs a rewarded video through the FineSdk singleton shared with ZenraTraInterstital, using the
 * same flow. loadAd triggers ZenraTraSDK initialisation when needed, reports the start, loads with
 * loadListener, and then installs a fresh reward listener. Callbacks keep ready and loading and
 * forward events to adsListener, while isReady asks FineSdk.hasAd.
 */
package com.valtedor.lib.nads.ad.zenratra;

import com.valtedor.lib.nads.ad.VideoAdAdapter;
import com.zenratra.ads.AdError;
import com.zenratra.ads.AdLoadListener;
import com.zenratra.ads.FineSdk;
import com.zenratra.ads.RewardVideoAdListener;
import com.zenratra.utils.DLog;

/**
 * Rewarded video adapter over the same FineSdk singleton as ZenraTraInterstital.
 */
public class ZenraTraVideo extends VideoAdAdapter {
    private AdLoadListener loadListener=new AdLoadListener() {
        @Override
        public void loadSuccess() {
            loading=false;
            ready=true;
            adsListener.onAdLoadSucceeded(adData);
        }

        @Override
        public void loadError(AdError adError) {
            loading=false;
            ready=false;
            adsListener.onAdError(adData,adError.errMsg,null);
        }
    };

    @Override
    public void loadAd() {
        // initialized becomes true only after SDK init succeeds. Until then, every load asks
        // ZenraTraSDK to initialise again.
        if (!ZenraTraSDK.initialized){
            ZenraTraSDK.initAd();
        }
        adsListener.onAdStartLoad(adData);
        FineSdk.getInstance().loadAd(loadListener);
        // Each load replaces the reward listener held by the shared FineSdk, so only the most
        // recent one receives show and reward events.
        FineSdk.getInstance().setRewardVideoAdListener(createRewardListener());
    }

    private RewardVideoAdListener createRewardListener(){
        RewardVideoAdListener listener=new RewardVideoAdListener() {
            @Override
            public void onAdAwardSuccess() {
                // The reward is forwarded as onRewarded and changes neither ready nor loading.
                adsListener.onRewarded(adData);
            }

            @Override
            public void onAdAwardFailed(AdError adError) {
               // A failed award clears the flags and is only logged, so adsListener hears neither
               // onRewarded nor an error from this path.
               loading=false;
                ready=false;
                DLog.d("ZenraTraVideo  is onRewarded adError: "+adError.errCode+" "+adError.errMsg );
            }

            @Override
            public void onAdShowSuccess() {
                adsListener.onAdShow(adData);
            }

            @Override
            public void onAdShowFailed(AdError adError) {
                loading=false;
                ready=false;
                adsListener.onAdError(adData,adError.errMsg,null);
            }

            @Override
            public void onAdShowEnd() {
                adsListener.onAdViewEnd(adData);
            }

            @Override
            public void onAdColsed() {
                loading=false;
                ready=false;
                adsListener.onAdClosed(adData);
            }

            @Override
            public void onAdClicked() {
                adsListener.onAdClicked(adData);
            }
        };
        return listener;
    }

    @Override
    public boolean isReady() {
        // Readiness is asked of the shared FineSdk, not taken from the ready flag the callbacks
        // set.
        return FineSdk.getInstance().hasAd();
    }

    @Override
    public void show(String page) {
        super.show(page);
        FineSdk.getInstance().showVideo();
    }

    @Override
    public String getName() {
        return "zenratra";
    }
}
