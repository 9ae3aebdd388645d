/*
 * Converts dp to pixels by the screen density, adding 0.5 before the cast to round; 3 dp at
 * density 1.5 gives 4.5 + 0.5 = 5.
 */
package com.duapps.ad.v;

import android.content.Context;

public final class DensityUtil {

    private DensityUtil() {
    }

    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
