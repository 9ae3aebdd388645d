/*
 * Holds the ad type names, the image base URL and one shared ImageLoader. IMAGE_BASE_URL is
 * computed once when the class loads, from serverDomain's value at that moment.
 */
package c.m;

import app.remoteconfig.SdkConfig;

public final class AdSdk {

    public static final String AD_TYPE_INTERSTITIAL = "interstitial";
    public static final String AD_TYPE_NATIVE = "native";
    /** Base of the self ads' relative image paths, on the SDK server's image host. */
    public static String IMAGE_BASE_URL = SdkConfig.buildImageUrl(SdkConfig.serverDomain, "");

    /**
     * A single loader for the process, so its download pool and in-progress set are shared by all
     * callers.
     */
    private static final ImageLoader imageLoader = new ImageLoader();

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }
}
