package com.valtedor.lib;

import android.content.Context;
import android.content.Intent;

import app.remoteconfig.SdkLauncher;

import com.valtedor.lib.activity.WebActivity;

import core.internal.OfferManager;
import core.internal.SdkEnv;

/**
 * The ad SDK's commands for the game.
 */
public class SDKAgent {

    /** Gets the coins of a finished offer task. */
    public static ActiveListener activeListener;

    public interface ActiveListener {
        void onReward(Context context, int coins);
    }

    public static boolean hasOffer() {
        return !OfferManager.getInstance().getOffers(0).isEmpty();
    }

    public static void showOffer() {
        startWall("offer");
    }

    public static boolean hasMore() {
        return !OfferManager.getInstance().getMoreApps().isEmpty();
    }

    public static void showMore() {
        startWall("more");
    }

    private static void startWall(String adType) {
        Context context = SdkLauncher.currentActivity != null ? SdkLauncher.currentActivity : SdkEnv.INSTANCE;
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WebActivity.AD_TYPE, adType);
        if (SdkLauncher.currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
