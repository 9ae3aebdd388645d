/*
 * Writes one debug line under a fixed tag, naming whoever called d().
 */
package com.duapps.ad.v;

import android.util.Log;

/**
 * Debug log of the video ad: each line names the calling method and line.
 */
public final class Logger {
    private static final String TAG = "VideoAd";

    private Logger() {
    }

    public static void d() {
        // Index 0 of a fresh Throwable's stack is d() itself, so index 1 is its caller.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.d(TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber());
    }
}
