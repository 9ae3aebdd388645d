/*
 * Counts started activities through lifecycle callbacks in order to log when the app moves to the
 * foreground or the background. register must be called once with the Application, and getInstance
 * keeps a single tracker so that the count is shared. The count goes from 0 to 1 when the first
 * activity starts and back to 0 when the last one stops; only those two edges are logged, and only
 * while Logger is enabled.
 */
package app.remoteconfig;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Debug aid: logs when the app comes to the foreground and goes to the background. */
public final class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private static ForegroundTracker instance;
    /**
     * Activities between onActivityStarted and onActivityStopped; the lifecycle callbacks arrive
     * on the main thread.
     */
    private int startedActivities;

    private ForegroundTracker() {
    }

    public static synchronized ForegroundTracker getInstance() {
        if (instance == null) {
            instance = new ForegroundTracker();
        }
        return instance;
    }

    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old value, so only the start that takes the count from 0 to
        // 1 logs; starting A and then B gives counts 1 and 2 and one log line.
        if (startedActivities++ == 0) {
            Logger.logEvent("AppState", "foreground", activity.getClass().getName(), null, null, "app in foreground");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Pre-decrement compares the new value, so only the stop that brings the count back to 0
        // logs.
        if (--startedActivities == 0) {
            Logger.logEvent("AppState", "background", activity.getClass().getName(), null, null, "app in background");
        }
    }

    /**
     * The remaining callbacks are not needed for counting and do nothing.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
