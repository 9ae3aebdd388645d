/*
 * Delegates to Logger.hashName, so a given name always maps to the same file name.
 */
package core.internal;

import app.remoteconfig.Logger;

/**
 * The stable hashed file name the caches store a download under.
 */
public final class FileNameUtils {

    public static String toFileName(String name) {
        return Logger.hashName(name);
    }
}
