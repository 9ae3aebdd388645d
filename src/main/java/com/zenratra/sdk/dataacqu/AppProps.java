/*
 * Keeps, per app id, the first start time and the count of distinct active days. Both are stored
 * in a preferences file and copied into public fields by update. getInstance hands out one shared
 * object per id. update reads the clock from TimeUtils, so a calibrated clock sets both the start
 * time and the day.
 */
package com.zenratra.sdk.dataacqu;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.sdk.dataacqu.utils.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Per app id: the time of the first start and the number of days the app was started on, kept in
 * preferences.
 */
public class AppProps {
    /**
     * Shared objects by app id; creation is guarded by the synchronized getInstance.
     */
    private static final Map<String, AppProps> instances = new HashMap<>();
    /**
     * Zero until update has run for this object.
     */
    public long __first_start_time;
    public int __activite_days;
    private final String appid;

    private AppProps(String appid) {
        this.appid = appid;
    }

    public static synchronized AppProps getInstance(String appid) {
        AppProps props = instances.get(appid);
        if (props == null) {
            props = new AppProps(appid);
            instances.put(appid, props);
        }
        return props;
    }

    /**
     * Reads the stored props and counts this start: the first start sets its time, a start on a
     * day not yet counted adds an active day.
     */
    public synchronized void update(Context context) {
        // Each app id has its own preferences file.
        SharedPreferences prefs = context.getSharedPreferences("easpro_props_" + this.appid, Context.MODE_PRIVATE);
        long now = TimeUtils.getInstance().getTime();
        // The day is the clock's date in the device's default time zone, as an eight-digit string.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(now));
        this.__first_start_time = prefs.getLong("__first_start_time", 0);
        this.__activite_days = prefs.getInt("__activite_days", 0);
        SharedPreferences.Editor editor = prefs.edit();
        // A stored value of zero or less, or none at all, marks the first start.
        if (this.__first_start_time <= 0) {
            this.__first_start_time = now;
            editor.putLong("__first_start_time", now);
        }
        // Only a day different from the last one counted adds to the total; three starts spread
        // over two days give 2.
        if (!today.equals(prefs.getString("last_active_day", null))) {
            this.__activite_days++;
            editor.putInt("__activite_days", this.__activite_days);
            editor.putString("last_active_day", today);
        }
        // apply writes in the background, while the fields already hold the new values.
        editor.apply();
    }
}
