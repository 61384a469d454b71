package com.lenovo.android.calendar.extensions;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Time;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The app's settings and the date helpers that depend on them. Every getter reads the one
 * default preference file, so a value written through one member is read through any other.
 */
public class PreferenceUtil {

	public static final String DEFAULT_RINGTONE = Settings.System.DEFAULT_ALARM_ALERT_URI.toString();

	/** Julian day of the Monday before the epoch (1970-01-01 was a Thursday). */
	private static final int MONDAY_BEFORE_JULIAN_EPOCH = Time.EPOCH_JULIAN_DAY - 3;

	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SharedPreferences getDefaultPreferences(Context context) {
		return getSharedPreferences(context);
	}

	public static SharedPreferences getGeneralPreferences(Context context) {
		return getSharedPreferences(context);
	}

	public static SharedPreferences getPreferences(Context context) {
		return getSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean def) {
		return getSharedPreferences(context).getBoolean(key, def);
	}

	public static boolean getBooleanPreference(Context context, String key, boolean def) {
		return getBoolean(context, key, def);
	}

	public static int getIntPreference(Context context, String key, int def) {
		return getSharedPreferences(context).getInt(key, def);
	}

	public static int getPreferenceInt(Context context, String key, int def) {
		return getIntPreference(context, key, def);
	}

	public static long getLong(Context context, String key, long def) {
		return getSharedPreferences(context).getLong(key, def);
	}

	public static void putLong(Context context, String key, long value) {
		getSharedPreferences(context).edit().putLong(key, value).apply();
	}

	public static boolean getConfigBool(Context context, int resId) {
		return context.getResources().getBoolean(resId);
	}

	/** The zone the calendar shows times in: the chosen home zone, else the device's. */
	public static String getTimeZone(Context context) {
		return getSharedPreferences(context).getString("preferences_home_tz", TimeZone.getDefault().getID());
	}

	public static String getHomeTimeZone(Context context) {
		return getTimeZone(context);
	}

	public static String getTimeZoneId(Context context) {
		return getTimeZone(context);
	}

	/**
	 * First day of the week as a Time weekday (0 is Sunday). The preference holds a Calendar
	 * weekday (1 is Sunday) or "-1" for the locale's.
	 */
	public static int getFirstDayOfWeek(Context context) {
		String pref = getSharedPreferences(context).getString("preferences_week_start_day", "-1");
		int day = "-1".equals(pref) ? Calendar.getInstance().getFirstDayOfWeek() : Integer.parseInt(pref);
		return day - Calendar.SUNDAY + Time.SUNDAY;
	}

	public static boolean getShowWeekNumber(Context context) {
		return getBoolean(context, "preferences_show_week_num", false);
	}

	public static boolean isLunarDayShown(Context context) {
		return getBoolean(context, "preferences_show_lunar", true);
	}

	public static boolean isExtraMarkEnabled(Context context) {
		return getBoolean(context, "preferences_extra_mark", false);
	}

	public static boolean isEventFilterOn(Context context) {
		return getBoolean(context, "preferences_event_filter", false);
	}

	public static boolean isUpdateEnabled(Context context) {
		return getBoolean(context, "preferences_update_data", true);
	}

	public static boolean isUpdateDataEnabled(Context context) {
		return isUpdateEnabled(context);
	}

	public static String getRingtonePreference(Context context) {
		return getSharedPreferences(context).getString("preferences_alerts_ringtone", DEFAULT_RINGTONE);
	}

	public static boolean isRingtoneAvailable(Context context, Uri uri) {
		if (uri == null) {
			return false;
		}
		try {
			AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
			if (fd == null) {
				return false;
			}
			fd.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static void setAlarm(AlarmManager alarmManager, int type, long triggerAtMillis, PendingIntent operation) {
		alarmManager.setExact(type, triggerAtMillis, operation);
	}

	public static boolean supportsNewNotification() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	public static boolean useNativeNotificationBuilder() {
		return supportsNewNotification();
	}

	public static boolean isNotificationColorEnabled() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	/** The maker's ROM lock-screen clock and widget clock switches; a plain device has neither. */
	public static boolean isTimeHidden() {
		return false;
	}

	public static boolean isShowLockClock() {
		return false;
	}

	public static boolean isTimeSplashDisabled() {
		return false;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** Time of day and its AM/PM marker, for the 12-hour display. */
	public static String[] splitTime(long millis) {
		Date date = new Date(millis);
		return new String[] { new SimpleDateFormat("h:mm").format(date), new SimpleDateFormat("a").format(date) };
	}

	/** Weeks since the epoch for a Julian day, weeks starting on firstDayOfWeek (Time weekday). */
	public static int getWeeksSinceEpoch(int julianDay, int firstDayOfWeek) {
		int diff = Time.THURSDAY - firstDayOfWeek;
		if (diff < 0) {
			diff += 7;
		}
		int refDay = Time.EPOCH_JULIAN_DAY - diff;
		return (julianDay - refDay) / 7;
	}

	/** Julian day of the Monday of a week counted by getWeeksSinceEpoch. */
	public static int getJulianMonday(int week) {
		return MONDAY_BEFORE_JULIAN_EPOCH + week * 7;
	}

	public static long setJulianDay(Time time, int julianDay) {
		return time.setJulianDay(julianDay);
	}

	/** Page of a month in the month pager, whose page 0 is January 1970. */
	public static int getMonthPosition(Time time, String timezone) {
		Time t = new Time(timezone);
		t.set(time.toMillis(true));
		return (t.year - 1970) * 12 + t.month;
	}
}
