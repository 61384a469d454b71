package com.lenovo.android.calendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;

/**
 * Intents and actions shared by the widgets and the main screen.
 */
public class WidgetIntents {

	private static final String MAIN_SCREEN = "com.lenovo.android.calendar.AllInOneActivity";

	/** The providers that share WidgetMultiTaskService. */
	private static final String[] PROVIDERS = {
		"com.lenovo.android.calendar.widget.CalendarTimeWeatherWidget",
		"com.lenovo.android.calendar.widget.CalendarTodoWeatherWidget",
		"com.lenovo.android.calendar.widget.MonthAndWeatherWidget" };

	/** Opens the app's weather screen; callers catch ActivityNotFoundException. */
	public static Intent createWeatherIntent(Context context) {
		Intent intent = new Intent();
		intent.setClassName(context, "com.lenovo.android.calendar.weather.WeatherDetailActivity");
		return intent;
	}

	public static Intent getWeatherClickIntent(Context context) {
		return createWeatherIntent(context);
	}

	/**
	 * Opens the main screen on the day of begin (today when begin is 0). The time also goes into
	 * the data, so the PendingIntents of different days stay distinct.
	 */
	public static Intent createCalendarIntent(Context context, long eventId, long begin, long end, boolean allDay) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(context, MAIN_SCREEN);
		intent.setData(Uri.parse("content://com.android.calendar/time/" + begin));
		if (begin > 0) {
			intent.putExtra("beginTime", begin);
		}
		return intent;
	}

	/** Fill-in for a list row of an event; merged into the list's template. */
	public static Intent getEventFillInIntent(Context context, long eventId, long begin, long end, boolean allDay) {
		return createCalendarIntent(context, eventId, begin, end, allDay);
	}

	/** Fill-in for a list row of a day. */
	public static Intent getDayFillInIntent(Context context, int julianDay, boolean allDay) {
		Time time = new Time();
		return createCalendarIntent(context, 0L, time.setJulianDay(julianDay), 0L, allDay);
	}

	/** Opens the main screen; the list rows fill in the day. */
	public static PendingIntent getTipClickIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClassName(context, MAIN_SCREEN);
		return PendingIntent.getActivity(context, 0, intent, 0);
	}

	public static ComponentName buildComponentName(String packageName, String className) {
		return new ComponentName(packageName, className);
	}

	public static ComponentName getComponentName(String packageName, String className) {
		return buildComponentName(packageName, className);
	}

	/** True while at least one instance of the provider is on the home screen. */
	public static boolean isWidgetEnabled(Context context, String className) {
		return AppWidgetManager.getInstance(context).getAppWidgetIds(
				buildComponentName(context.getPackageName(), className)).length > 0;
	}

	/** True when no widget of the app is left, so the shared service may stop. */
	public static boolean shouldStopService(Context context) {
		for (String provider : PROVIDERS) {
			if (isWidgetEnabled(context, provider)) {
				return false;
			}
		}
		return true;
	}

	/** Sent by WidgetMultiTaskService when the event list is loaded. */
	public static String getUpdateAction() {
		return "com.lenovo.android.calendar.widget.ACTION_EVENTS_LOADED";
	}

	public static String getTodoRefreshAction() {
		return getUpdateAction();
	}

	/** Carries the tip line to CalendarTimeWeatherWidget. */
	public static String getTipsAction(Context context) {
		return context.getPackageName() + ".APPWIDGET_LIST_UPDATE";
	}

	public static String getDateChangeAction() {
		return Intent.ACTION_DATE_CHANGED;
	}

	/** Sent by WidgetMultiTaskService when the day changes. */
	public static String getTimeChangeAction() {
		return "com.lenovo.android.calendar.widget.ACTION_DATE_SPLASH";
	}

	/** The actions below make each widget redraw with the background just chosen. */
	public static String getCalendar44Action() {
		return "com.lenovo.android.calendar.Calendar44Widget.action.PrefChanged";
	}

	public static String getAppWidgetAction() {
		return getTimeChangeAction();
	}

	public static String getTimeWeatherAction() {
		return getTimeChangeAction();
	}

	public static String getMonthWeatherAction() {
		return "com.lenovo.android.calendar.MonthAndWeatherWidget.APPWIDGET_REFREASH_ALL";
	}

	public static String getTodoWeatherAction() {
		return getTimeChangeAction();
	}
}
