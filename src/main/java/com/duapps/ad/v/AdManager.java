/*
 * Keeps NativeAd objects in a thread-safe map by key and pairs each one with a VideoCache
 * download. add replaces any ad with the same key and starts its video download; readyKey then
 * finds an ad whose video file is already cached.
 */
package com.duapps.ad.v;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The video ads of the ad config, by key.
 */
public final class AdManager {
    private static final AdManager INSTANCE = new AdManager();

    /**
     * A ConcurrentHashMap lets readyKey iterate while add puts from another thread without a
     * ConcurrentModificationException.
     */
    public final Map<String, NativeAd> ads = new ConcurrentHashMap<String, NativeAd>();

    private AdManager() {
    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    /** Keeps the ad and has its video downloaded into the cache. */
    public void add(Context context, NativeAd ad) {
        // A second ad with the same key replaces the first.
        ads.put(ad.key, ad);
        VideoCache.getInstance().download(context, ad.videoUrl);
    }

    /** The key of an ad whose video is in the cache, or null. */
    public String readyKey() {
        // Map order is unspecified, so when several ads are ready any one of them may be returned.
        for (NativeAd ad : ads.values()) {
            if (VideoCache.getInstance().getCachedFile(ad.videoUrl) != null) {
                return ad.key;
            }
        }
        return null;
    }
}
