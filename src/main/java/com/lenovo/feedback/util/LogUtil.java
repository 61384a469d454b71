package com.lenovo.feedback.util;

import android.util.Log;

public final class LogUtil {
	private static final String TAG = "Feedback";

	public static void log(Class<?> cls, String msg) {
		log(cls.getSimpleName(), msg);
	}

	public static void log(String tag, String msg) {
		Log.d(TAG, tag + ": " + msg);
	}

	public static void error(Class<?> cls, String msg) {
		error(cls.getSimpleName(), msg, null);
	}

	public static void error(Class<?> cls, String msg, Throwable tr) {
		error(cls.getSimpleName(), msg, tr);
	}

	public static void error(String tag, String msg) {
		error(tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable tr) {
		Log.e(TAG, tag + ": " + msg, tr);
	}
}
