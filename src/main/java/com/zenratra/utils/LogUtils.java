/*
 * Sends debug and error lines to the Android log under one fixed tag.
 */
package com.zenratra.utils;

import android.util.Log;

/**
 * Log lines of the analytics buffer.
 */
public class LogUtils {
    private static final String TAG = "YFDataAgent";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
