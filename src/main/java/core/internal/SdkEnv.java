/*
 * A static holder that init fills with the application context and the cache path. ResUtils,
 * OfferManager's preferences and UserConfig.getHost all read INSTANCE, so init must be called
 * before any of them.
 */
package core.internal;

import android.content.Context;

import java.io.File;
import java.util.Locale;

import c.m.AdSdk;
import c.m.ImageLoader;

/**
 * The ad SDK's environment: the application context, its folders and the user's settings.
 */
public final class SdkEnv {

    public static final String OFFER_WALL_TYPE = "offer";
    public static final String MORE_WALL_TYPE = "more";
    /** The unit the offer pages write after a number of coins. */
    public static final String OFFER_COINS = "coins";
    /** The pages, shipped in the assets' cosmo folder. */
    public static final String DIR_AD_UI = "android_asset/cosmo";

    public static Context INSTANCE;
    /** The image cache folder under the app's files dir, ending with a separator. */
    public static String DIR_AD_CACHE;

    private static final UserConfig userConfig = new UserConfig();

    public static void init(Context context) {
        INSTANCE = context;
        // Only the path string, files dir plus adcache, is built here; this method does not create
        // the folder.
        DIR_AD_CACHE = context.getFilesDir().getAbsolutePath() + File.separator + "adcache" + File.separator;
    }

    /**
     * Returns the same loader that OfferManager preloads ad icons into.
     */
    public static ImageLoader getIconCache() {
        return AdSdk.getImageLoader();
    }

    public static UserConfig getUserConfig() {
        return userConfig;
    }

    public static class UserConfig {
        /** Set from the ad config's "usertype". */
        public String userType = "";

        /**
         * Read at each call, so a locale change shows up at once, for example en.
         */
        public String getLanguage() {
            return Locale.getDefault().getLanguage();
        }

        /**
         * Reads INSTANCE, so calling it before init fails.
         */
        public String getHost() {
            return INSTANCE.getPackageName();
        }

        public String getUserType() {
            return userType;
        }
    }
}
