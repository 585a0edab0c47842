/*
 * Wraps android.util.Log under the fixed tag "PAYU", writing only when that tag is enabled at the
 * given level.
 */
package com.payu.gpay.util;

import android.util.Log;

public class PayULogger {

    /**
     * Logs at VERBOSE, which Android leaves off for a tag unless its log level is lowered.
     */
    public static synchronized void logDebug(String message) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v("PAYU", message);
        }
    }

    public static synchronized void logWarning(String message) {
        if (isLoggable(Log.WARN)) {
            Log.w("PAYU", message + "");
        }
    }


    private static boolean isLoggable(int loggerType) {
        return Log.isLoggable("PAYU", loggerType);
    }
}
