/*
 * Adapts an InMobi interstitial to the library's interstitial adapter contract. loadAd initialises
 * the InMobi SDK if needed, parses the placement from adId, builds a new InMobiInterstitial with a
 * fresh listener from createEventListener and starts the load. show then displays it after
 * recording the page on adData. The listener's callbacks update the ready and loading flags that
 * isReady reports, and forward load, show, click, close and error events to adsListener.
 */
package com.valtedor.lib.nads.ad.inmobi;

import androidx.annotation.NonNull;

import com.valtedor.lib.ads.model.AdBase;
import com.valtedor.lib.nads.ad.InterstitialAdAdapter;
import com.zenratra.core.plugin.BaseAgent;
import com.zenratra.utils.DLog;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

public class InMoBiAdInterstitial extends InterstitialAdAdapter {

    private final String logTag="InMoBiAdInterstitial";
    private InMobiInterstitial interstitial;
    private String placementId;

    @Override
    public void loadAd() {
        try {
            if (BaseAgent.currentActivity!=null){
                if (!InMoBiAdSdk.init){
                    InMoBiAdSdk.initAd();
                }
                // Uses the same adId format as the banner adapter: the second underscore-separated
                // part, so "x_42" gives placement 42. A missing or non-numeric part throws into
                // the catch, which reports onAdError.
                String[] ids= ((AdBase)adData).adId.split("_");
                if (ids.length>=1){
                    placementId=ids[1];
                }
                long pId= Long.parseLong(placementId);
                // Each load creates a new interstitial and listener, replacing the reference to
                // any earlier one.
                interstitial =new InMobiInterstitial(BaseAgent.currentActivity, pId, createEventListener());
            }
            // With no current activity no new interstitial is built, so an earlier one, if any, is
            // loaded again. If none exists, nothing is loaded and no listener is called.
            if (interstitial !=null){
                loading=true;
                interstitial.load();
                adsListener.onAdStartLoad(adData);
            }
        }catch (Exception e){
            e.printStackTrace();
            adsListener.onAdError(adData,logTag+" start load error",e);
        }
    }

    @Override
    public void show(String page) {
        try {
            // show does nothing until an interstitial has been created. The page is stored on
            // adData before showing, so later callbacks that pass adData carry it.
            if (interstitial!=null){
                ((AdBase)adData).page=page;
                interstitial.show();
            }
        }catch (Exception e){
            e.printStackTrace();
            adsListener.onAdError(adData,logTag+"show  is error",e);
        }
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * Builds the listener for one interstitial. Its callbacks close over this adapter, so they
     * write its ready and loading flags and report with whatever adData holds when they fire.
     */
    private InterstitialAdEventListener createEventListener(){
        InterstitialAdEventListener listener= new InterstitialAdEventListener() {
            @Override
            public void onAdFetchFailed(@NonNull InMobiInterstitial ad, @NonNull InMobiAdRequestStatus status) {
                super.onAdFetchFailed(ad, status);
                if (DLog.isDebug()){
                    DLog.d(logTag+" onAdFetchFailed");
                }
            }

            @Override
            public void onAdWillDisplay(@NonNull InMobiInterstitial ad) {
                super.onAdWillDisplay(ad);
                if (DLog.isDebug()){
                    DLog.d(logTag+" onAdWillDisplay");
                }
            }

            @Override
            public void onAdDisplayed(@NonNull InMobiInterstitial ad, @NonNull AdMetaInfo info) {
                super.onAdDisplayed(ad, info);
                if (DLog.isDebug()){
                    DLog.d(logTag+" onAdDisplayed");
                }

                // Display uses up the loaded ad: isReady becomes false before onAdShow is sent.
                ready=false;
                loading=false;
                adsListener.onAdShow(adData);
            }

            @Override
            public void onAdDisplayFailed(@NonNull InMobiInterstitial ad) {
                super.onAdDisplayFailed(ad);
                if (DLog.isDebug()){
                    DLog.d(logTag+" onAdDisplayFailed");
                }
                // A failed display also drops the ad, so the caller must load again before the
                // next show.
                ready=false;
                loading=false;
                adsListener.onAdError(adData,logTag+" is onAdDisplayFailed "+"",null);

            }

            @Override
            public void onAdDismissed(@NonNull InMobiInterstitial ad) {
                super.onAdDismissed(ad);
                if (DLog.isDebug()){
                    DLog.d(logTag+" onAdDismissed");
                }

                // Dismissal only reports the close; ready was already cleared when the ad was
                // displayed.
                adsListener.onAdClosed(adData);
            }

            @Override
            public void onUserLeftApplication(@NonNull InMobiInterstitial ad) {
                super.onUserLeftApplication(ad);
                if (DLog.isDebug()){
                    DLog.d(logTag+" onUserLeftApplication");
                }
            }

            @Override
            public void onRewardsUnlocked(@NonNull InMobiInterstitial ad, Map<Object, Object> rewards) {
                super.onRewardsUnlocked(ad, rewards);
                if (DLog.isDebug()){
                    DLog.d(logTag+" onRewardsUnlocked");
                }
            }

            @Override
            public void onAdFetchSuccessful(@NonNull InMobiInterstitial ad, @NonNull AdMetaInfo info) {
                super.onAdFetchSuccessful(ad, info);
                if (DLog.isDebug()){
                    DLog.d(logTag+" onAdFetchSuccessful");
                }
            }

            @Override
            public void onAdLoadSucceeded(@NonNull InMobiInterstitial ad, @NonNull AdMetaInfo info) {
                super.onAdLoadSucceeded(ad, info);
                if (DLog.isDebug()){
                    DLog.d(logTag+" onAdLoadSucceeded");
                }
                // The flags are set before onAdLoadSucceeded, so the caller can show right away
                // from inside that callback.
                ready=true;
                loading=false;
                adsListener.onAdLoadSucceeded(adData);
            }

            @Override
            public void onAdLoadFailed(@NonNull InMobiInterstitial ad, @NonNull InMobiAdRequestStatus status) {
                super.onAdLoadFailed(ad, status);
                ready=false;
                loading=false;
                InMobiAdRequestStatus.StatusCode code = status.getStatusCode();
                // NO_FILL is reported as no ad found. Any other code goes to onAdError as the SDK
                // message followed by " Code: " and the code.
                if (code == InMobiAdRequestStatus.StatusCode.NO_FILL) {
                    adsListener.onAdNoFound(adData);
                } else {
                    adsListener.onAdError(adData,status.getMessage()+" Code: "+code,null);
                }
            }

            @Override
            public void onAdClicked(@NonNull InMobiInterstitial ad, Map<Object, Object> params) {
                super.onAdClicked(ad, params);
                adsListener.onAdClicked(adData);

            }

            @Override
            public void onRequestPayloadCreated(byte[] payload) {
                super.onRequestPayloadCreated(payload);
                if (DLog.isDebug()){
                    DLog.d(logTag+" onRequestPayloadCreated");
                }
            }

            @Override
            public void onRequestPayloadCreationFailed(@NonNull InMobiAdRequestStatus status) {
                super.onRequestPayloadCreationFailed(status);
                if (DLog.isDebug()){
                    DLog.d(logTag+" onRequestPayloadCreationFailed");
                }
            }
        };

        return listener;
    }
    @Override
    public String getName() {
        return "inmobi";
    }
}
