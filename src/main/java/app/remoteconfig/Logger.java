/*
 * Wraps android.util.Log under one tag. Debug and event lines are written only while the enabled
 * flag is set, while errors and exceptions are always written. hashName turns keys into stable
 * file names.
 */
package app.remoteconfig;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The SDK's log: debug lines only while enabled (APP_DEBUG, setDebug, a config's "debug"). */
public final class Logger {

    private static final String TAG = "SDK_3169";
    /**
     * volatile, so a change made on one thread is seen by logging on the others.
     */
    private static volatile boolean enabled;

    private Logger() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void logDebug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void logEvent(String category, String action, String label, String value, String extra,
            String message) {
        if (enabled) {
            // Null parts are dropped; category AppState, action foreground, label X and the rest
            // null give "[AppState/foreground] app in foreground X".
            Log.d(TAG, "[" + category + "/" + action + "] " + message
                    + (label == null ? "" : " " + label)
                    + (value == null ? "" : " " + value)
                    + (extra == null ? "" : " " + extra));
        }
    }

    public static void logError(String message, Throwable error) {
        Log.e(TAG, message, error);
    }

    public static void logException(Throwable error) {
        Log.e(TAG, String.valueOf(error), error);
    }

    /** A stable file name for a key: the hex MD5 of its UTF-8 bytes. */
    public static String hashName(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                // Each byte is masked to 0–255 and written as two lowercase hex digits, giving 32
                // characters for the 16-byte digest.
                name.append(String.format("%02x", b & 0xff));
            }
            return name.toString();
        } catch (Exception e) {
            // Falls back to the decimal hashCode if MD5 is unavailable; that text can start with a
            // minus sign.
            return String.valueOf(key.hashCode());
        }
    }
}
