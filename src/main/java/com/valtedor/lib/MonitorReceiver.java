/*
 * Forwards every broadcast it receives, with its context, straight to MonitorHandler.handle and
 * does no filtering of its own.
 */
package com.valtedor.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import core.internal.MonitorHandler;

public class MonitorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        MonitorHandler.handle(context, intent);
    }
}
