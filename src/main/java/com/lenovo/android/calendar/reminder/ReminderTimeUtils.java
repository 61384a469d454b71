/*
 * Turns timestamps into display strings relative to the current day, and splits a duration into
 * two value/unit pairs. Day comparisons use Time.getJulianDay with each time's own gmtoff, so
 * "today" and "tomorrow" follow local calendar days, not 24-hour spans. getDayStatus, getDaysLeft
 * and getDayLabel share the same past/today/tomorrow/later split and differ only in which text
 * they return.
 */
package com.lenovo.android.calendar.reminder;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.lenovo.android.calendar.R;

public class ReminderTimeUtils {
	/**
	 * Every branch shows the date; only future dates beyond tomorrow in the current year drop the
	 * year. Past, today, tomorrow and other-year dates keep it.
	 */
	public static String formatReminderTime(Context context, long time) {

		Time t = new Time();
		t.set(time);
		t.normalize(true);

		Time now = new Time();
		now.setToNow();
		now.normalize(true);

		int d = Time.getJulianDay(time, t.gmtoff);
		int today = Time.getJulianDay(now.toMillis(true), now.gmtoff);
		StringBuffer buffer = new StringBuffer();

		if (time <= now.toMillis(true)) {
			buffer.append(DateUtils.formatDateTime(context, time,
					DateUtils.FORMAT_SHOW_DATE));
		} else if (d == today) {
			buffer.append(DateUtils.formatDateTime(context, time,
					DateUtils.FORMAT_SHOW_DATE));
		} else if (d == today + 1) {
			buffer.append(DateUtils.formatDateTime(context, time,
					DateUtils.FORMAT_SHOW_DATE));
		} else if (t.year == now.year && t.month == now.month) {
			// same year: leave the year out
			buffer.append(DateUtils.formatDateTime(context, time,
					DateUtils.FORMAT_NO_YEAR
							| DateUtils.FORMAT_SHOW_DATE));
		} else if (t.year == now.year) {
			buffer.append(DateUtils.formatDateTime(context, time,
					DateUtils.FORMAT_NO_YEAR
							| DateUtils.FORMAT_SHOW_DATE));
		} else {
			buffer.append(DateUtils.formatDateTime(context, time,
					DateUtils.FORMAT_SHOW_DATE));
		}
		return buffer.toString();
	}

	/**
	 * Returns the expired, today or tomorrow label, else a whole-day count plus suffix. The count
	 * truncates elapsed milliseconds: now 10:00 and a time three days later at 08:00 is 70 hours,
	 * 70/24 = 2, so "2" even though the Julian days differ by 3.
	 */
	public static String getDayStatus(Context context, long time) {
		Time t = new Time();
		t.set(time);

		Time now = new Time();
		now.setToNow();

		int d = Time.getJulianDay(time, t.gmtoff);
		int today = Time.getJulianDay(now.toMillis(true), now.gmtoff);
		String status = "";

		if (d < today) {
			status = context.getString(R.string.reminder_expired);
		} else if (d == today) {
			status = context.getString(R.string.today);
		} else if (d == today + 1) {
			status = context.getString(R.string.tomorrow);
		} else {
			long distanceDays = Math.abs(t.toMillis(true) - now.toMillis(true))
					/ (24 * 60 * 60 * 1000);
			status = "" + distanceDays
					+ context.getString(R.string.day_left_ind);
		}
		return status;
	}

	/**
	 * Same day split as getDayStatus, but only the bare truncated day count, and an empty string
	 * for past days, today and tomorrow.
	 */
	public static String getDaysLeft(Context context, long time) {
		Time t = new Time();
		t.set(time);
		Time now = new Time();
		now.setToNow();
		int d = Time.getJulianDay(time, t.gmtoff);
		int today = Time.getJulianDay(now.toMillis(true), now.gmtoff);
		String status = "";
		// no day count for past days, today or tomorrow
		if (d < today) {
		} else if (d == today) {
		} else if (d == today + 1) {
		} else {
			long distanceDays = Math.abs(t.toMillis(true) - now.toMillis(true))
					/ (24 * 60 * 60 * 1000);
			status = "" + distanceDays;
		}
		return status;
	}

	/**
	 * Gives only the label, with the plain day-left suffix for every day after tomorrow.
	 */
	public static String getDayLabel(Context context, long time) {
		Time t = new Time();
		t.set(time);

		Time now = new Time();
		now.setToNow();

		int d = Time.getJulianDay(time, t.gmtoff);
		int today = Time.getJulianDay(now.toMillis(true), now.gmtoff);
		String status = "";

		if (d < today) {
			status = context.getString(R.string.reminder_expired);
		} else if (d == today) {
			status = context.getString(R.string.today);
		} else if (d == today + 1) {
			status = context.getString(R.string.tomorrow);
		} else {
			status = context.getString(R.string.day_left_ind);
		}
		return status;
	}

	/**
	 * Splits a duration in milliseconds into two value/unit pairs.
	 */
	public static String[] splitDuration(Context context, long dur) {

		long day = 0;
		long hour = 0;
		long min = 0;
		long second = 0;

		String first = "";
		String first_label = "";
		String second_str = "";
		String second_label = "";

		// Milliseconds are truncated to whole seconds, so 1999 ms counts as 1 second.
		long all_seconds = dur / 1000;

		// Up to 60 seconds only the second pair is filled and the first pair stays empty strings.
		if (all_seconds <= 60) {
			// left seconds;
			second = all_seconds;
			second_str = String.format("%02d", second);
			second_label = context.getResources().getString(R.string.sec_text);
		} else if (all_seconds <= 3600) {
			// Example: 125 s gives min 2 and second 5, formatted as "02" and "05".
			min = all_seconds / 60;
			second = all_seconds % 60;
			first = String.format("%02d", min);
			first_label = context.getResources().getString(R.string.min_text);
			second_str = String.format("%02d", second);
			second_label = context.getResources().getString(R.string.sec_text);
		} else if (all_seconds <= 24 * 3600) {
			// From one hour to one day the pair is hours and minutes; leftover seconds are
			// dropped.
			hour = all_seconds / 3600;
			min = all_seconds % 3600 / 60;
			first = String.format("%02d", hour);
			first_label = context.getResources().getString(R.string.hour_text);
			second_str = String.format("%02d", min);
			second_label = context.getResources().getString(R.string.min_text);
		} else {
			// Example: 90061 s gives day 1, and (90061 % 86400) / 3600 = 1 hour, so "1" days and
			// "01" hours; the day count is not zero-padded.
			day = all_seconds / (24 * 3600);
			hour = all_seconds % (24 * 3600) / 3600;
			first = String.valueOf(day);
			first_label = context.getResources().getString(R.string.str_days);
			second_str = String.format("%02d", hour);
			second_label = context.getResources().getString(R.string.hour_text);
		}

		// Order is first value, first unit, second value, second unit.
		String[] fonts = { first, first_label, second_str, second_label };
		return fonts;
	}
}
