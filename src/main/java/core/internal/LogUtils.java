/*
 * Both methods hand their input straight to Logger, which decides whether anything is written.
 */
package core.internal;

import app.remoteconfig.Logger;

public final class LogUtils {

    public static void logDebug(String message) {
        Logger.logDebug(message);
    }

    public static void logError(Exception e) {
        Logger.logException(e);
    }
}
