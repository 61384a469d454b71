/* Stand-in for the maker's weather SDK (com.lenovo.weather): its debug log. */
package com.lenovo.weather.utlis;

import android.util.Log;

public class Logging {
	private static final String TAG = "LenovoWeather";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String msg, Throwable t) {
		Log.d(TAG, msg, t);
	}
}
