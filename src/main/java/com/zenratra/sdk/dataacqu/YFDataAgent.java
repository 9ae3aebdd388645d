/*
 * Holds one agent, made by init from the application context, with the package name as app id.
 * init calibrates TimeUtils to the device clock before AppProps.update runs, so the first start
 * time and day come from the calibrated clock. trackUserAdd then builds a user_add JSON record and
 * hands it to DBV3Adapter's USER table. Calls made before init are logged and dropped.
 */
package com.zenratra.sdk.dataacqu;

import android.content.Context;
import android.os.SystemClock;

import com.zenratra.sdk.dataacqu.data.DBV3Adapter;
import com.zenratra.sdk.dataacqu.utils.TimeUtils;
import com.zenratra.utils.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feeds the analytics buffer: user records go to DBV3Adapter, stamped with the app id and the
 * elapsed time from which the read rebuilds their time.
 */
public class YFDataAgent {
    /**
     * Null until init; every init replaces it.
     */
    private static YFDataAgent instance = null;
    private final Context context;
    private final String appid;

    private YFDataAgent(Context context) {
        // The application context is kept instead of the one passed, so an activity given here is
        // not held.
        this.context = context.getApplicationContext();
        this.appid = this.context.getPackageName();
    }

    /**
     * Called once at the program's start: calibrates the record clock and counts the start in the
     * app's props.
     */
    public static synchronized void init(Context context) {
        instance = new YFDataAgent(context);
        // Each call to init recalibrates the clock and counts a start again, though a second start
        // on the same day adds no active day.
        TimeUtils.getInstance().calibrate(System.currentTimeMillis());
        AppProps.getInstance(instance.appid).update(instance.context);
    }

    /**
     * Adds each numeric value to the user's value under its key.
     */
    public static void trackUserAdd(Map<String, Object> props) {
        // Read once into a local, so an init running at the same time cannot change the agent in
        // the middle of this call.
        YFDataAgent agent = instance;
        if (agent == null) {
            LogUtils.e("trackUserAdd before init");
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("__appid", agent.appid);
            data.put("__data_type", "user_add");
            data.put("props", new JSONObject(props));
            // Status 1: the time is rebuilt from the elapsed time when the record is read.
            data.put("__data_status", 1);
            data.put("elapsed_real_time", SystemClock.elapsedRealtime());
            // The first start time as read by the last update.
            data.put("__first_start_time", AppProps.getInstance(agent.appid).__first_start_time);
            DBV3Adapter.getInstance(agent.context).insertData(DBV3Adapter.USER, data);
        } catch (JSONException e) {
            LogUtils.e("trackUserAdd error:" + e.getMessage());
        }
    }
}
