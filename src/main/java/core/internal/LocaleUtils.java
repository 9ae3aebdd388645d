/*
 * Returns the default locale's country code at each call, for example US; it is empty when the
 * locale has none.
 */
package core.internal;

import java.util.Locale;

public final class LocaleUtils {

    public static String getRegion() {
        return Locale.getDefault().getCountry();
    }
}
