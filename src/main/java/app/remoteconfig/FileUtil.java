/*
 * Static helpers for storage places: a mount check and the root of shared external storage, the
 * app's own files root with an internal fallback, a folder name taken from the package (read
 * through SdkCore.app), and directory creation.
 */
package app.remoteconfig;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** Storage places for the SDK's cache directory. */
public final class FileUtil {

    private FileUtil() {
    }

    public static boolean isExternalStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getExternalStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /** The app's own external files folder (no permission needed), else its internal files folder. */
    public static String getStorageRoot(Context context) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir answers null when that storage is not available, and then the
        // internal files folder is used.
        return (dir != null ? dir : context.getFilesDir()).getPath();
    }

    public static String getAppFolderName() {
        return SdkCore.app.getPackageName();
    }

    public static void ensureDirectory(String path) {
        File dir = new File(path);
        // An existing directory is left alone; a failed mkdirs is only logged, so callers cannot
        // count on the directory existing afterwards.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.logDebug("cannot create " + path);
        }
    }
}
