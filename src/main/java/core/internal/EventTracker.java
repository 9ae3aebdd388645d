/*
 * A single shared instance passes each ad event to StatsManager unchanged, with the ad type sent
 * as the report's page and the action as given.
 */
package core.internal;

import android.content.Context;

import c.m.StatsManager;

import com.valtedor.lib.model.SelfAdData;

/**
 * The pages' name for the statistics reporter.
 */
public final class EventTracker {

    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    public void track(Context context, String adType, String action, SelfAdData ad) {
        StatsManager.getInstance().report(context, adType, action, ad);
    }
}
