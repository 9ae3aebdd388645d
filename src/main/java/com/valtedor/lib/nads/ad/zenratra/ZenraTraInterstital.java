/*
 * Runs an interstitial through the FineSdk singleton, which this class shares with ZenraTraVideo.
 * loadAd asks ZenraTraSDK to initialise when needed, reports the start, loads through FineSdk with
 * loadListener, and then installs a fresh show listener. Load and show callbacks update ready and
 * loading and forward events to adsListener. isReady asks FineSdk.hasAd instead of reading the
 * ready flag.
 */
package com.valtedor.lib.nads.ad.zenratra;

import com.valtedor.lib.nads.ad.InterstitialAdAdapter;
import com.zenratra.ads.AdError;
import com.zenratra.ads.AdLoadListener;
import com.zenratra.ads.FineSdk;
import com.zenratra.ads.InterstitialAdListener;
import com.zenratra.utils.DLog;

/**
 * Interstitial adapter over the FineSdk singleton, the same SDK instance that ZenraTraVideo uses.
 */
public class ZenraTraInterstital extends InterstitialAdAdapter {
    /**
     * One listener serves every load from this adapter. Success sets ready, and failure passes the
     * SDK's errMsg to onAdError with no exception.
     */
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
        // The show listener is installed after the load request, and each load replaces the
        // interstitial listener held by the shared FineSdk.
        FineSdk.getInstance().setInterstitialAdListener(createInterstitialListener());
    }

    private InterstitialAdListener createInterstitialListener(){
        InterstitialAdListener listener=new InterstitialAdListener() {
            @Override
            public void onAdSkip() {
                loading=false;
                ready=false;
                DLog.d("ZenraTraInterstital onAdSkip !!");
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
        // Readiness comes from the shared FineSdk rather than from the ready flag that the
        // callbacks set.
        return FineSdk.getInstance().hasAd();
    }

    @Override
    public void show(String page) {
        super.show(page);
        FineSdk.getInstance().showInterstitial();
    }
    @Override
    public String getName() {
        return "zenratra";
    }
}
