/*
 * Builds a video ad from one JSON object of the ad config, turning bare file names for icon, image
 * and video into addresses on the SDK's server. bindView hands a view to the ad's single AdView,
 * which first clears the click listener of any view bound before. A tap opens clickUrl in whatever
 * activity handles it and then tells the close listener. destroy clears both the view and the
 * listener.
 */
package com.duapps.ad.v;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.remoteconfig.SdkConfig;

import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * A video ad from the ad config, and its ad view: the view it is bound to opens the ad when
 * tapped.
 */
public class NativeAd {

    /** Hears that the user has left the ad's screen for the advertiser's page. */
    public interface AdCloseListener {
        void onClose();
    }

    /** A value swapped into the ad view's hooked field, and the original to put back. */
    public static class Hook {
        public Object replacement;
        public Object originalValue;
    }

    /** The ad view's field that a hook swaps; no ad view of this SDK needs one. */
    public static Field hookedField;
    public Hook hook;

    public final String key;
    public final String title;
    public final String description;
    public final String buttonText;
    public final String iconUrl;
    public final String imageUrl;
    public final String videoUrl;
    public final String clickUrl;
    public final int adType;
    /** The time of the frame that stands for the video when the ad has no image. */
    public final int keyMillis;
    public final AdView adView = new AdView();

    /**
     * Missing keys give empty strings and zero numbers through optString and optInt, so an ad
     * without "uri" has an empty clickUrl and its taps do nothing.
     */
    public NativeAd(JSONObject json) {
        key = json.optString("name");
        title = json.optString("title");
        description = json.optString("sdesc");
        buttonText = json.optString("btn");
        iconUrl = resourceUrl(json.optString("icon"));
        imageUrl = resourceUrl(json.optString("image"));
        videoUrl = resourceUrl(json.optString("video"));
        clickUrl = json.optString("uri");
        adType = json.optInt("type");
        keyMillis = json.optInt("keyms");
    }

    /** A file name is served from the SDK's resource host; a full address stays as it is. */
    private static String resourceUrl(String value) {
        // Empty values and anything starting with "http" (so also "https") pass through unchanged;
        // only other values go to SdkConfig.
        if (TextUtils.isEmpty(value) || value.startsWith("http")) {
            return value;
        }
        return SdkConfig.buildImageUrl(SdkConfig.serverDomain, value);
    }

    public void bindView(View container, AdCloseListener listener) {
        adView.registerView(container, this, listener);
    }

    public static final class AdView {
        private View registeredView;
        private AdCloseListener listener;

        void registerView(View view, final NativeAd ad, AdCloseListener closeListener) {
            // Clears the click listener of a view bound earlier, so one AdView never leaves two
            // views opening the ad.
            unregisterView();
            registeredView = view;
            listener = closeListener;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(ad.clickUrl)) {
                        return;
                    }
                    try {
                        // FLAG_ACTIVITY_NEW_TASK lets the start work even when the view's context
                        // is not an activity.
                        v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickUrl))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException e) {
                        Log.w("NativeAd", "nothing opens " + ad.clickUrl);
                        // When nothing can open the address the user has not left, so the close
                        // listener is not told.
                        return;
                    }
                    // The AdView's listener field is read at tap time, so a tap after destroy
                    // still opens the page but tells nobody.
                    if (listener != null) {
                        listener.onClose();
                    }
                }
            });
        }

        public void unregisterView() {
            if (registeredView != null) {
                registeredView.setOnClickListener(null);
                registeredView = null;
            }
        }

        public void destroy() {
            unregisterView();
            listener = null;
        }
    }
}
