/*
 * Takes a package broadcast and filters it down to the one install that completes the pending
 * offer. For that install it saves the task, reports the install and opens the task page, in that
 * order.
 */
package core.internal;

import android.content.Context;
import android.content.Intent;

import c.m.StatsManager;

import com.valtedor.lib.activity.WebActivity;
import com.valtedor.lib.model.TaskAdData;

/**
 * A package install: when it is the pending install task's package within its six hours, marks
 * the task installed, reports "install" and opens the task page, where the user claims the reward.
 */
public final class MonitorHandler {

    public static void handle(Context context, Intent intent) {
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        OfferManager offerManager = OfferManager.getInstance();
        TaskAdData task = offerManager.getPendingTask();
        // getSchemeSpecificPart turns package:com.example.app into com.example.app for the name
        // check.
        if (task == null || task.hasInstall || !"install".equals(task.type) || !task.hasTaskTime()
                || !intent.getData().getSchemeSpecificPart().equals(task.adData.pkgname)) {
            return;
        }
        // hasInstall is saved before the report is sent, so a repeated ADDED broadcast for the
        // same package returns early and is not counted twice.
        task.hasInstall = true;
        offerManager.savePendingTask(task);
        StatsManager.getInstance().report(context, task.page, "install", task.adData);

        Intent taskIntent = new Intent(context, WebActivity.class);
        taskIntent.putExtra(WebActivity.AD_TYPE, "task");
        // FLAG_ACTIVITY_NEW_TASK lets the page start from a receiver or application context.
        taskIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(taskIntent);
    }
}
