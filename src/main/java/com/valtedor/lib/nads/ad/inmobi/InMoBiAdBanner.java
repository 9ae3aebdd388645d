/*
 * Adapts an InMobi banner to the library's banner adapter contract. loadAd makes sure the InMobi
 * SDK is initialised, derives a numeric placement from adId, builds a fresh InMobiBanner on the
 * current activity and starts a load. The shared eventListener then turns SDK callbacks into
 * changes to the inherited ready and loading flags and into adsListener events. getBannerView
 * hands the built banner to the caller for placing in a layout, and isReady reports the flag that
 * the callbacks keep.
 */
package com.valtedor.lib.nads.ad.inmobi;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.valtedor.lib.ads.common.AdSize;
import com.valtedor.lib.ads.model.AdBase;
import com.valtedor.lib.nads.ad.BannerAdAdapter;
import com.zenratra.core.plugin.BaseAgent;
import com.zenratra.utils.DLog;
import com.inmobi.ads.AdMetaInfo;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

public class InMoBiAdBanner extends BannerAdAdapter {

    private final String logTag="InMoBi banner";

    private InMobiBanner banner;
    private String placementId;

    /**
     * One listener is reused by every banner built here. Its callbacks write this adapter's ready
     * and loading flags and report with whatever adData holds when they fire. Callbacks that are
     * not forwarded are only logged in debug builds.
     */
    private BannerAdEventListener eventListener=new BannerAdEventListener() {

        @Override
        public void onAdFetchFailed(@NonNull InMobiBanner inMobiBanner, @NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onAdFetchFailed(inMobiBanner, inMobiAdRequestStatus);
            if (DLog.isDebug()){
                DLog.d(logTag+" onAdFetchFailed");
            }
        }

        @Override
        public void onAdDisplayed(@NonNull InMobiBanner inMobiBanner) {
            super.onAdDisplayed(inMobiBanner);
            if (DLog.isDebug()){
                DLog.d(logTag+" onAdDisplayed");
            }

            // Once shown, the loaded ad counts as used, so isReady stays false until the next load
            // succeeds.
            ready=false;
            loading=false;
        }

        @Override
        public void onAdDismissed(@NonNull InMobiBanner inMobiBanner) {
            super.onAdDismissed(inMobiBanner);
            if (DLog.isDebug()){
                DLog.d(logTag+" onAdDismissed");
            }
        }

        @Override
        public void onUserLeftApplication(@NonNull InMobiBanner inMobiBanner) {
            super.onUserLeftApplication(inMobiBanner);
            if (DLog.isDebug()){
                DLog.d(logTag+" onUserLeftApplication");
            }
        }

        @Override
        public void onRewardsUnlocked(@NonNull InMobiBanner inMobiBanner, Map<Object, Object> map) {
            super.onRewardsUnlocked(inMobiBanner, map);
            if (DLog.isDebug()){
                DLog.d(logTag+" onRewardsUnlocked");
            }
        }

        @Override
        public void onAdFetchSuccessful(@NonNull InMobiBanner inMobiBanner, @NonNull AdMetaInfo adMetaInfo) {
            super.onAdFetchSuccessful(inMobiBanner, adMetaInfo);
            if (DLog.isDebug()){
                DLog.d(logTag+" onAdFetchSuccessful");
            }

        }

        @Override
        public void onAdLoadSucceeded(@NonNull InMobiBanner inMobiBanner, @NonNull AdMetaInfo adMetaInfo) {
            super.onAdLoadSucceeded(inMobiBanner, adMetaInfo);
            // The flags are set before the caller is told, so a listener that checks isReady
            // inside onAdLoadSucceeded already sees true.
            ready=true;
            loading=false;
            adsListener.onAdLoadSucceeded(adData);
        }

        @Override
        public void onAdLoadFailed(@NonNull InMobiBanner inMobiBanner, @NonNull InMobiAdRequestStatus status) {
            super.onAdLoadFailed(inMobiBanner, status);
            ready=false;
            loading=false;
            InMobiAdRequestStatus.StatusCode code = status.getStatusCode();
            // NO_FILL means the request worked but no ad was available, so it is reported as not
            // found. Every other status code goes to onAdError with the SDK message and the code
            // appended.
            if (code == InMobiAdRequestStatus.StatusCode.NO_FILL) {
                adsListener.onAdNoFound(adData);
            } else {
                adsListener.onAdError(adData,status.getMessage()+" Code: "+code,null);
            }
        }

        @Override
        public void onAdClicked(@NonNull InMobiBanner inMobiBanner, Map<Object, Object> map) {
            super.onAdClicked(inMobiBanner, map);
            adsListener.onAdClicked(adData);
        }

        @Override
        public void onRequestPayloadCreated(byte[] bytes) {
            super.onRequestPayloadCreated(bytes);
            if (DLog.isDebug()){
                DLog.d(logTag+" onRequestPayloadCreated");
            }
        }

        @Override
        public void onRequestPayloadCreationFailed(@NonNull InMobiAdRequestStatus inMobiAdRequestStatus) {
            super.onRequestPayloadCreationFailed(inMobiAdRequestStatus);
            if (DLog.isDebug()){
                DLog.d(logTag+" onRequestPayloadCreationFailed");
            }
        }
    };

    @Override
    public void loadAd() {
        try {
            if (!InMoBiAdSdk.init){
                InMoBiAdSdk.initAd();
            }
            // The placement is the second underscore-separated part of adId: "inmobi_1234567"
            // gives "1234567" and then pId 1234567. An adId with no underscore, or a non-numeric
            // second part, throws here and is reported by the catch block below.
            String[] ids= ((AdBase)adData).adId.split("_");
            if (ids.length>=1){
                placementId=ids[1];
            }
            long pId= Long.parseLong(placementId);
            // A zero or negative placement skips the load without calling any listener.
            if (pId>0){
                createBanner(pId);
                // banner stays null when no activity is current, and then nothing is loaded or
                // reported.
                if (banner!=null){
                    banner.load();
                    loading=true;
                    if (DLog.isDebug()){
                        DLog.d(logTag+" start load");
                    }
                    adsListener.onAdStartLoad(adData);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            adsListener.onAdError(adData,logTag+" start load error",e);
        }
    }

    /**
     * Drops any previous banner and builds a new one bound to BaseAgent.currentActivity with the
     * given placement and this adapter's listener.
     */
    private void createBanner(long placementId){
        if (banner!=null){
            banner=null;
        }
        if (BaseAgent.currentActivity!=null){
            banner=new InMobiBanner(BaseAgent.currentActivity,placementId);
            banner.setListener(eventListener);
            // A fixed 320 x 50 dp slot is converted to pixels with AdSize.density; at density 3.0
            // this is 960 x 150 px.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(AdSize.density * 320.0F), (int)(AdSize.density * 50.0F));
            banner.setLayoutParams(params);
            // With auto refresh off, a new ad arrives only through another loadAd call.
            banner.setEnableAutoRefresh(false);
            banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
        }
    }

    @Override
    public View getBannerView() {
        // Returns null until a banner has been created.
        return banner;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public String getName() {
        return "inmobi";
    }
}
