/*
 * Handles the page's report that a task has finished. A result of 1 pays the reward through
 * SDKAgent's listener, but only once the seconds since the task started reach the offer's
 * duration. Both the start time and the offer come from WebActivity.taskAdData.
 */
package com.valtedor.lib.activity;

import android.os.Handler;
import android.os.Looper;

import com.valtedor.lib.SDKAgent;
import com.valtedor.lib.utils.jsbridge.JsModule;

import org.json.JSONObject;

import core.internal.RewardConfig;

public class TaskModule implements JsModule {

    @Override
    public String getModuleName() {
        return "task";
    }

    /**
     * @param param {
     *              "result":
     *              1 --> success
     *              }
     */
    public static void sendTaskResult(WebActivity activity, String param) {
        try {
            // Malformed JSON throws and is only printed. optInt gives 0 for a missing "result",
            // which matches no case, so nothing happens.
            JSONObject jsonObject = new JSONObject(param);
            int taskResult = jsonObject.optInt("result");
            switch (taskResult) {
                case 1:
                    success(activity);
                    break;
                case -1:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static void success(final WebActivity activity) {
        // Without an activity or a chosen offer there is nothing to reward.
        if (activity == null || activity.taskAdData == null) return;
        // Elapsed time since gotoFollow stamped taskStartTime, cut to whole seconds. 45,900 ms
        // becomes 45, which passes a 45-second duration but not a 46-second one.
        long time = System.currentTimeMillis() - activity.taskAdData.taskStartTime;
        time = time / 1000;
        int totalTime = activity.taskAdData.duration;
        if (time >= totalTime) {
            // Posting to the main looper runs the listener on the UI thread whatever thread called
            // this method.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (SDKAgent.activeListener != null) {
                        // The reward is coins times exchangeRate, truncated to int. For example,
                        // 15 coins at rate 1.5 gives 22.
                        SDKAgent.activeListener.onReward(activity, (int) (activity.taskAdData.coins * RewardConfig.exchangeRate));
                    }
                }
            });
        }
    }
}
