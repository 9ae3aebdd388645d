/*
 * Keeps a process-wide flag for FineSdk initialisation and starts the SDK with the application
 * held by AppStart. On success it sets initialized and asks FineSdk to load an ad with no
 * listener. On failure it logs the code and message and leaves the flag false, so the next initAd
 * call tries again.
 */
package com.valtedor.lib.nads.ad.zenratra;

import com.zenratra.ads.AdError;
import com.zenratra.ads.AdInitResultListener;
import com.zenratra.ads.FineSdk;
import com.zenratra.core.plugin.AppStart;
import com.zenratra.utils.DLog;

public class ZenraTraSDK {
   public static boolean initialized;
   public static void initAd(){
       if (initialized){
           return;
       }
       FineSdk.getInstance().init(AppStart.mApp, null, new AdInitResultListener() {
           @Override
           public void onSuccess() {
               initialized=true;
               FineSdk.getInstance().loadAd(null);
           }
           @Override
           public void onFailure(AdError adError) {
               DLog.d("ZenraTraSDK is init onFailure: "+adError.errCode+" "+adError.errMsg );
               initialized=false;
           }
       });
   }
}
