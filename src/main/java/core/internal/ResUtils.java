/*
 * Every lookup calls getIdentifier on SdkEnv.INSTANCE, so SdkEnv.init must run first; an unknown
 * name or type yields 0.
 */
package core.internal;

/**
 * Resource ids by name, in the app's package.
 */
public final class ResUtils {

    public static int getLayoutId(String name) {
        return getId(name, "layout");
    }

    public static int getViewId(String name) {
        return getId(name, "id");
    }

    public static int getStringId(String name) {
        return getId(name, "string");
    }

    private static int getId(String name, String type) {
        return SdkEnv.INSTANCE.getResources().getIdentifier(name, type, SdkEnv.INSTANCE.getPackageName());
    }
}
