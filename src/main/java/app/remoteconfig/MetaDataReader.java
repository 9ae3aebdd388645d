/*
 * Static readers for the app's manifest meta-data, the installed package names and the network
 * state, reached mostly through SdkCore.app. Typed meta readers share readMeta and turn a missing
 * or odd value into "", 0 or false instead of throwing. getInstalledPackages takes its own
 * Context.
 */
package app.remoteconfig;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Reads the manifest's meta-data, the installed packages and the network state. */
public final class MetaDataReader {

    private MetaDataReader() {
    }

    /**
     * Fetches the meta-data bundle on every call and answers the raw value, or null when the
     * package, the bundle or the key is missing.
     */
    private static Object readMeta(String name) {
        try {
            ApplicationInfo info = SdkCore.app.getPackageManager()
                    .getApplicationInfo(SdkCore.app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            return meta == null ? null : meta.get(name);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
            return null;
        }
    }

    public static String readMetaString(String name) {
        Object value = readMeta(name);
        // A missing value becomes ""; any other value becomes its text, so an integer 5 gives "5".
        return value == null ? "" : String.valueOf(value);
    }

    public static int readMetaInt(String name) {
        Object value = readMeta(name);
        // Integers declared in the manifest come back boxed and are used directly.
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            // Other values are parsed as text: "42" gives 42, while a missing value (text "null")
            // or "4.5" throws and gives 0.
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean readMetaBoolean(String name) {
        Object value = readMeta(name);
        // Text is parsed as a case-insensitive "true"; a missing key gives false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public static List<String> getInstalledPackages(Context context) {
        List<String> names = new ArrayList<String>();
        // Flag 0 asks for basic package info only; the list holds only the packages the package
        // manager lets this app see.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) SdkCore.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
