/*
 * Static entry points the game calls to show the SDK's ads. Offer and more-app walls and the video
 * ad open as activities, while banner, native, interstitial, exit and icon ads are built from
 * OfferManager's self ads into views or dialogs on the current activity. Most pickers keep only
 * ads with a usable image and choose among them at random in proportion to their weight, with a
 * missing weight counting as 1. View changes go through runOnMainThread, and each show and tap is
 * reported to StatsManager; taps also open the ad through AdClickHandler.
 */
package com.valtedor.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.remoteconfig.SdkLauncher;

import c.m.AdClickHandler;
import c.m.AdSdk;
import c.m.CommonUtils;
import c.m.StatsManager;

import com.duapps.ad.v.AdManager;
import com.duapps.ad.video.VideoFullScreenActivity;
import com.valtedor.lib.activity.WebActivity;
import com.valtedor.lib.model.NativeAdData;
import com.valtedor.lib.model.SelfAdData;
import com.valtedor.lib.model.SelfImageInfo;

import core.internal.OfferManager;
import core.internal.ResUtils;
import core.internal.SdkEnv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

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

    /** Whether a video ad's video is in the cache. */
    public static boolean hasVideo(String page) {
        // The page name is not used; any key from readyKey counts.
        return AdManager.getInstance().readyKey() != null;
    }

    /** Plays a video ad whose video is in the cache, full screen. */
    public static void showVideo(String page) {
        String key = AdManager.getInstance().readyKey();
        if (key == null) {
            return;
        }
        // Without a current activity, the SDK's context starts the activity, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        Context context = SdkLauncher.currentActivity != null ? SdkLauncher.currentActivity : SdkEnv.INSTANCE;
        // Only the key of the ready ad is passed to VideoFullScreenActivity, under "adData".
        Intent intent = new Intent(context, VideoFullScreenActivity.class).putExtra("adData", key);
        if (SdkLauncher.currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shared by showOffer and showMore; the adType extra tells WebActivity which wall to show.
     */
    private static void startWall(String adType) {
        Context context = SdkLauncher.currentActivity != null ? SdkLauncher.currentActivity : SdkEnv.INSTANCE;
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(WebActivity.AD_TYPE, adType);
        if (SdkLauncher.currentActivity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static final String AD_TYPE_BANNER = "banner";
    private static final String AD_TYPE_ICON = "icon";
    private static final String AD_TYPE_EXIT = "exit";

    private static final Random random = new Random();
    /** The icon ad hasIcon picked, until hideIcon drops it; the next pick starts after its index. */
    private static SelfAdData iconAd;
    /**
     * Starts at -1 so that the first hasIcon search begins at index 0.
     */
    private static int iconIndex = -1;
    /** The activity that asked for a banner before a self ad was loaded; OfferManager shows it. */
    public static volatile Activity pendingBanner;

    /**
     * The level goes with the statistics reports sent after this.
     */
    public static void setLevel(int level) {
        StatsManager.getInstance().setLevel(level);
    }

    /**
     * A strip at the bottom of the activity's content with a self ad's icon, title and action;
     * a tap opens the ad. Nothing happens while a banner shows; when no self ad is loaded yet,
     * the activity waits in pendingBanner.
     */
    public static void showBanner(final Activity activity) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                // The banner layout's id marks one already on screen, so repeated calls add no
                // second banner.
                if (content.findViewById(ResUtils.getViewId("cosmo_banner")) != null) {
                    return;
                }
                // Banner picks weigh all self ads, with no image check, as only the icon is shown.
                final SelfAdData ad = pickByWeight(OfferManager.getInstance().getSelfAds());
                // The activity waits when no ad is found, and an older wait is cleared once an ad
                // is found.
                pendingBanner = ad == null ? activity : null;
                if (ad == null) {
                    return;
                }
                // Inflated with content as parent but not attached, so the layout's params fit the
                // content view; addView attaches it afterwards.
                View banner = LayoutInflater.from(activity).inflate(ResUtils.getLayoutId("cosmo_banner"), content, false);
                AdSdk.getImageLoader().display(ad.getIconUrl(), (ImageView) banner.findViewById(ResUtils.getViewId("cosmo_banner_icon")));
                ((TextView) banner.findViewById(ResUtils.getViewId("cosmo_banner_title"))).setText(ad.title);
                ((TextView) banner.findViewById(ResUtils.getViewId("cosmo_banner_action"))).setText(ResUtils.getStringId(ad.getActionName()));
                banner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // res is set again on tap because the same SelfAdData object may have had
                        // res overwritten by an exit or interstitial show since the banner
                        // appeared.
                        ad.res = ad.icon;
                        openAd(activity, ad, AD_TYPE_BANNER, null);
                    }
                });
                content.addView(banner);
                // Set before the show report, just as the tap handler sets it before the click
                // report.
                ad.res = ad.icon;
                StatsManager.getInstance().report(activity, AD_TYPE_BANNER, "show", ad);
            }
        });
    }

    public static void hideBanner(final Activity activity) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only the activity that is waiting is cleared, so hiding another activity's
                // banner keeps the wait.
                if (pendingBanner == activity) {
                    pendingBanner = null;
                }
            }
        });
        // Also removes a banner already on screen; both steps run on the main thread in the order
        // posted.
        removeView(activity, "cosmo_banner");
    }

    /**
     * Whether a self ad has a landscape image (cached or still loading).
     */
    public static boolean hasNative(String page) {
        // The page name is not used.
        return pickAdWithImage(AdSdk.AD_TYPE_NATIVE) != null;
    }

    /**
     * A self ad's landscape image and title in a view of w by h placed at x, y over the
     * activity's content, in place of one shown before; a tap opens the ad.
     */
    public static void showNative(final Activity activity, final int w, final int h, final int x, final int y, String page) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SelfAdData ad = pickAdWithImage(AdSdk.AD_TYPE_NATIVE);
                if (ad == null) {
                    return;
                }
                // Runs at once, since this is the main thread, so the old native view is gone
                // before the new one is added; it is removed only when a new ad is found.
                removeView(activity, "cosmo_native");
                final NativeAdData nativeAd = new NativeAdData();
                // NativeAdData wraps the self ad for title, image and tap, and its adClick is used
                // here instead of openAd.
                nativeAd.setSelfAdData(ad, AdSdk.AD_TYPE_NATIVE);
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                View view = LayoutInflater.from(activity).inflate(ResUtils.getLayoutId("cosmo_native"), content, false);
                ((TextView) view.findViewById(ResUtils.getViewId("cosmo_native_title"))).setText(nativeAd.getTitle());
                nativeAd.loadImage((ImageView) view.findViewById(ResUtils.getViewId("cosmo_native_image")), nativeAd.getImageUrl());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        nativeAd.adClick(activity);
                    }
                });
                // w and h size the view, and x and y become left and top margins in pixels within
                // the content view.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
                params.leftMargin = x;
                params.topMargin = y;
                content.addView(view, params);
            }
        });
    }

    public static void hideNative(Activity activity) {
        removeView(activity, "cosmo_native");
    }

    /**
     * A dialog over the current activity with a cached self-ad image; the arguments go with its
     * show and click reports.
     */
    public static void showInterstitial(boolean fullScreen, int showType, String page) {
        // LinkedHashMap keeps the extras in insertion order: page, fullscreen, showtype.
        Map<String, Object> extras = new LinkedHashMap<String, Object>();
        extras.put("page", page);
        extras.put("fullscreen", fullScreen);
        extras.put("showtype", showType);
        showAdDialog(fullScreen, extras);
    }

    /**
     * Whether a self ad has a cached image for the screen's orientation; the others start loading.
     */
    public static boolean hasInterstitialGift(String page) {
        return pickAdWithImage(AdSdk.AD_TYPE_INTERSTITIAL) != null;
    }

    public static void showInterstitialGift(String page) {
        Map<String, Object> extras = new LinkedHashMap<String, Object>();
        extras.put("page", page);
        // Always a full-screen dialog, with only the page in its extras.
        showAdDialog(true, extras);
    }

    /**
     * Picks an icon ad with a cached icon when none is current, the next in the list after the
     * last one picked.
     */
    public static synchronized boolean hasIcon() {
        List<SelfAdData> ads = OfferManager.getInstance().getSelfAds();
        // Searches only while no icon ad is current, and at most once through the list, starting
        // one past the last pick; an empty list skips the loop. With 4 ads and iconIndex 2, it
        // tries 3, 0, 1, then 2.
        for (int i = 1; iconAd == null && i <= ads.size(); i++) {
            int index = (iconIndex + i) % ads.size();
            String iconUrl = ads.get(index).getIconUrl();
            if (AdSdk.getImageLoader().isCached(iconUrl)) {
                iconAd = ads.get(index);
                iconIndex = index;
            } else {
                // Icons not yet cached are preloaded, so a later call can pick them.
                AdSdk.getImageLoader().preload(iconUrl);
            }
        }
        return iconAd != null;
    }

    public static synchronized void iconClick() {
        // Does nothing when no icon ad is current, for example before hasIcon or after hideIcon.
        if (iconAd != null) {
            iconAd.res = iconAd.icon;
            openAd(SdkLauncher.currentActivity != null ? SdkLauncher.currentActivity : SdkEnv.INSTANCE, iconAd, AD_TYPE_ICON, null);
        }
    }

    /**
     * Drops the current icon ad, so the next hasIcon picks again.
     */
    public static synchronized void hideIcon(Activity activity) {
        // The activity is not used; iconIndex stays, so the rotation continues after this ad.
        iconAd = null;
    }

    /**
     * Asks whether to leave, with an exit-ad image when one is cached: Exit calls onExit, Cancel
     * onNo.
     */
    public static void showExit(final Activity activity, final ExitListener listener) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(ResUtils.getStringId("cosmo_exit_title"))
                        .setPositiveButton(ResUtils.getStringId("cosmo_exit"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onExit();
                            }
                        })
                        .setNegativeButton(ResUtils.getStringId("cosmo_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                listener.onNo();
                            }
                        });
                // When no exit ad qualifies, the dialog still shows with its title and buttons.
                final SelfAdData ad = pickAdWithImage(AD_TYPE_EXIT);
                if (ad != null) {
                    ad.res = ad.getRandomImageByExit().imgurl;
                    ImageView image = new ImageView(activity);
                    image.setAdjustViewBounds(true);
                    // Image names are joined to AdSdk's image base address before loading.
                    AdSdk.getImageLoader().display(CommonUtils.joinUrl(AdSdk.IMAGE_BASE_URL, ad.res), image);
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openAd(activity, ad, AD_TYPE_EXIT, null);
                        }
                    });
                    builder.setView(image);
                    // The exit ad's show is reported only when its image was added.
                    StatsManager.getInstance().report(activity, AD_TYPE_EXIT, "show", ad);
                }
                builder.show();
            }
        });
    }

    public static void exit(Activity activity) {
        activity.finish();
    }

    private static void showAdDialog(final boolean fullScreen, final Map<String, Object> extras) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Nothing shows without a current activity, since the dialog needs one.
                final Activity activity = SdkLauncher.currentActivity;
                final SelfAdData ad = pickAdWithImage(AdSdk.AD_TYPE_INTERSTITIAL);
                if (activity == null || ad == null) {
                    return;
                }
                // chooseImage runs again here, so the image follows the orientation at this
                // moment.
                ad.res = chooseImage(ad, AdSdk.AD_TYPE_INTERSTITIAL).imgurl;
                // Full screen uses the platform's black full-screen theme, otherwise its dialog
                // theme; FEATURE_NO_TITLE must be requested before setContentView.
                final Dialog dialog = new Dialog(activity, fullScreen ? android.R.style.Theme_Black_NoTitleBar_Fullscreen : android.R.style.Theme_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(ResUtils.getLayoutId("cosmo_interstitial"));
                ImageView image = (ImageView) dialog.findViewById(ResUtils.getViewId("cosmo_interstitial_image"));
                AdSdk.getImageLoader().display(CommonUtils.joinUrl(AdSdk.IMAGE_BASE_URL, ad.res), image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        openAd(activity, ad, AdSdk.AD_TYPE_INTERSTITIAL, extras);
                    }
                });
                dialog.findViewById(ResUtils.getViewId("cosmo_interstitial_close")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
                // The show report goes out after dialog.show, with the same extras the click
                // report uses later.
                StatsManager.getInstance().report(activity, AdSdk.AD_TYPE_INTERSTITIAL, "show", ad, extras);
            }
        });
    }

    private static void openAd(Context context, SelfAdData ad, String adType, Map<String, Object> extras) {
        // Every tap is reported before the ad opens, with the extras of the call that showed it;
        // these are null for banner, icon and exit.
        StatsManager.getInstance().report(context, adType, "click", ad, extras);
        AdClickHandler.open(context, ad, adType);
    }

    /**
     * A self ad, by weight, among those with an image of the kind; null when none has one.
     */
    private static SelfAdData pickAdWithImage(String kind) {
        List<SelfAdData> ads = new ArrayList<SelfAdData>();
        for (SelfAdData ad : OfferManager.getInstance().getSelfAds()) {
            // An ad qualifies when chooseImage finds an image for it of this kind.
            if (chooseImage(ad, kind) != null) {
                ads.add(ad);
            }
        }
        return pickByWeight(ads);
    }

    /**
     * Exit: any cached image; native: a landscape image, cached or loading; interstitial: a
     * cached image for the screen's orientation.
     */
    private static SelfImageInfo chooseImage(SelfAdData ad, String kind) {
        if (AD_TYPE_EXIT.equals(kind)) {
            return ad.getRandomImageByExit();
        }
        if (AdSdk.AD_TYPE_NATIVE.equals(kind)) {
            return ad.getRandomImageByNative();
        }
        // The orientation is read from the SDK context's resources, not the activity's.
        boolean landscape = SdkEnv.INSTANCE.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return landscape ? ad.getLandscapeImage() : ad.getRandomImageByType("p");
    }

    private static SelfAdData pickByWeight(List<SelfAdData> ads) {
        int total = 0;
        for (SelfAdData ad : ads) {
            total += weightOf(ad);
        }
        // A draw in [0, total) is reduced by each weight in turn, and the ad that takes it below
        // zero wins. For weights 3, 1 and 2 (total 6), a draw of 3 becomes 0, then -1, so the
        // second ad wins. An empty list gives null.
        int draw = total > 0 ? random.nextInt(total) : 0;
        for (SelfAdData ad : ads) {
            draw -= weightOf(ad);
            if (draw < 0) {
                return ad;
            }
        }
        return null;
    }

    private static int weightOf(SelfAdData ad) {
        // The weight is an Integer; null counts as 1.
        return ad.weight != null ? ad.weight : 1;
    }

    private static void removeView(final Activity activity, final String id) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing when the activity has no view with that id.
                View view = activity.findViewById(ResUtils.getViewId(id));
                if (view != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }

    /**
     * DreamPub calls some members from its own looper threads; views belong to the main thread.
     */
    private static void runOnMainThread(Runnable runnable) {
        // On the main thread the work runs at once, before this method returns; elsewhere it is
        // posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
