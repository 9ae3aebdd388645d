/*
 * Holds a URL-joining helper and the coin multiplier constant.
 */
package c.m;

import android.text.TextUtils;

public final class CommonUtils {

    /** An ad's coins count as whole coins. */
    public static final float COIN_MULTIPLIER = 1f;

    /**
     * The path appended to the base with one slash between them.
     */
    public static String joinUrl(String base, String path) {
        // An empty or null path answers the base unchanged.
        if (TextUtils.isEmpty(path)) {
            return base;
        }
        boolean baseSlash = base.endsWith("/");
        boolean pathSlash = path.startsWith("/");
        // ("a/", "/b") drops one slash to give "a/b"; ("a/", "b") and ("a", "/b") are joined as
        // they are; ("a", "b") gets a slash added.
        if (baseSlash && pathSlash) {
            return base + path.substring(1);
        }
        return baseSlash || pathSlash ? base + path : base + "/" + path;
    }
}
