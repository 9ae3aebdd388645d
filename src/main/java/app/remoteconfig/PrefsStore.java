/*
 * One SharedPreferences file wrapped as a singleton, with defaults of -1 for unset ints, 0 for
 * unset longs and "" for unset strings. Writes use apply, so they return at once and reach disk
 * later.
 */
package app.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's preferences: getInt answers -1 and getLong 0 when a key is unset. */
public final class PrefsStore {

    private static final String NAME = "remote_config";
    private static PrefsStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private PrefsStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PrefsStore getInstance(Context context) {
        // A new store is made whenever a different Context object is passed, so callers should
        // keep passing the same one (such as the application) to reuse one instance.
        if (instance == null || instance.context != context) {
            instance = new PrefsStore(context);
        }
        return instance;
    }

    public int getInt(String key) {
        return prefs.getInt(key, -1);
    }

    public void putInt(String key, int value) {
        // apply updates memory at once and writes to disk in the background.
        prefs.edit().putInt(key, value).apply();
    }

    public long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public String getString(String key) {
        return prefs.getString(key, "");
    }

    /** Stores a Long as a long, anything else as its text. */
    public void putValue(String key, Object value) {
        // Only Long keeps its type; an Integer or Boolean is stored as text, so 5 becomes "5" and
        // must be read with getString, not getInt.
        if (value instanceof Long) {
            prefs.edit().putLong(key, (Long) value).apply();
        } else {
            // A null value is passed as a null string, which the SharedPreferences editor treats
            // as removing the key.
            prefs.edit().putString(key, value == null ? null : String.valueOf(value)).apply();
        }
    }
}
