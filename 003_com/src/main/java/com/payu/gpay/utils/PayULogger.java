/*
 * Writes verbose messages to the Android log under one fixed tag, only when that tag's verbose
 * level is enabled.
 */
package com.payu.gpay.utils;

import android.util.Log;

public abstract class PayULogger {
    public static final String TAG = "PAYU";

    public static synchronized void logVerbose(String message) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(TAG, message);
        }
    }

    public static void log(String message) {
        logVerbose(message);
    }

    private static boolean isLoggable(int level) {
        return Log.isLoggable(TAG, level);
    }
}
