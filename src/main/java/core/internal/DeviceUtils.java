/*
 * Reads the device model, Android release and screen density from the platform.
 */
package core.internal;

import android.content.Context;
import android.os.Build;

public final class DeviceUtils {

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Density in dots per inch, as a decimal string.
     */
    public static String getDpi(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
    }
}
