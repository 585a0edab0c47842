package com.payu.gpay.util;

import android.util.Log;

/**
 * Writes under the tag "PAYU" only when that tag is enabled for the level. Verbose is off by
 * default.
 */
public class Logger {
	private static final String TAG = "PAYU";

	/**
	 * Displays verbose String in log file
	 * 
	 * @param message
	 */
	public synchronized static void logVerbose(String message) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(TAG, message);
		}
	}

	/**
	 * Displays warning String in log file
	 * 
	 * @param message
	 */
	
	public synchronized static void logWarning(String message) {
		if (isLoggable(Log.WARN)) {
			// Appending "" turns a null message into the text "null".
			Log.w(TAG, message + "");
		}
	}

	/**
	 * @return whether Log.LEVEL message can be logged
	 * @param level
	 *            to check
	 */
	private static boolean isLoggable(int level) {
		return Log.isLoggable(TAG, level);
	}


}
