/*
 * Passes the question straight to FileUtil.isExternalStorageReady without adding any checks.
 */
package core.internal;

import app.remoteconfig.FileUtil;

public final class StorageUtils {

    public static boolean isExternalStorageAvailable() {
        return FileUtil.isExternalStorageReady();
    }
}
