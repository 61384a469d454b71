package com.lenovo.RPSFeedback.sdk.util;

import android.util.Log;

/**
 * The SDK's log; test mode (more detail) is on when the "RPSFeedback" tag is loggable at DEBUG.
 */
public final class TLog {
	public static boolean isTestMode() {
		return Log.isLoggable("RPSFeedback", Log.DEBUG);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
