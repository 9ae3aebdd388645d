/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent: each call writes a Log.d line (tag
 * "MobclickAgent") with its arguments in place of sending them to Umeng.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MobclickAgent {

    public static void onEventValue(Context context, String eventId, Map<String, String> map, int value) {
        Log.d("MobclickAgent", "onEventValue " + eventId + " " + map + " " + value);
    }
}
