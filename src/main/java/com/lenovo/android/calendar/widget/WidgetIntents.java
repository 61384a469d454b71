package com.lenovo.android.calendar.widget;

import android.content.Context;
import android.content.Intent;

/**
 * Intents and actions shared by the widgets and the main screen.
 */
public class WidgetIntents {

	/** Opens the app's weather screen; callers catch ActivityNotFoundException. */
	public static Intent createWeatherIntent(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, "com.lenovo.android.calendar.weather.WeatherDetailActivity");
		return intent;
	}
}
