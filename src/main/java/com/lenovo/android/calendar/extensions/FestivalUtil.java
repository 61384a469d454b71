package com.lenovo.android.calendar.extensions;

import android.content.Context;
import android.icu.util.Calendar;
import android.icu.util.ChineseCalendar;
import android.icu.util.GregorianCalendar;
import android.icu.util.TimeZone;

/**
 * Festival ids, as FestivalDetail reads them. A festival's id is its place in the tables below,
 * which is also its place in R.array.festivals; a solar term's id is its index in
 * R.array.solar_terms. -1 means none.
 */
public class FestivalUtil {

	/** Solar festivals on a fixed date, month * 100 + day: ids 0-14. */
	private static final int[] SOLAR = { 101, 214, 308, 312, 401, 501, 504, 601, 701, 801, 910, 1001, 1111, 1224, 1225 };
	/** Solar festivals on the nth weekday of a month, {month, n, weekday}: the ids that follow. */
	private static final int[][] SOLAR_WEEKDAY = { { 5, 2, Calendar.SUNDAY }, { 6, 3, Calendar.SUNDAY }, { 11, 4, Calendar.THURSDAY } };
	/** Lunar festivals, month * 100 + day: the ids that follow. */
	private static final int[] LUNAR = { 101, 115, 202, 505, 707, 715, 815, 909, 1208, 1223 };
	/** New Year's Eve, the last day of the twelfth lunar month: the last id. */
	private static final int NEW_YEARS_EVE = SOLAR.length + SOLAR_WEEKDAY.length + LUNAR.length;

	private static FestivalUtil instance;

	public static synchronized FestivalUtil getInstance(Context context) {
		if (instance == null) {
			instance = new FestivalUtil();
		}
		return instance;
	}

	/** The solar term that begins on a date (0-based month). */
	public int getFestivalId(int year, int month, int day) {
		return LunarCalendarUtil.getSolarTermIndex(year, month, day);
	}

	/** The solar festival of a date (0-based month). */
	public static int getSolarFestivalId(int year, int month, int day) {
		int id = getGregorianFixedId(month + 1, day);
		return id >= 0 ? id : getGregorianDynamicId(year, month + 1, day);
	}

	/** The lunar festival of a lunar date, or New Year's Eve, told by its solar date (0-based month). */
	public static int getLunarFestivalId(int lunarYear, int lunarMonth, int lunarDay, int year, int month, int day) {
		int id = getLunarFixedId(lunarMonth, lunarDay);
		return id >= 0 ? id : getLunarDynamicId(year, month, day);
	}

	static int getGregorianFixedId(int month, int day) {
		return indexOf(SOLAR, month * 100 + day);
	}

	static int getGregorianDynamicId(int year, int month, int day) {
		GregorianCalendar date = new GregorianCalendar(year, month - 1, day);
		for (int i = 0; i < SOLAR_WEEKDAY.length; i++) {
			int[] rule = SOLAR_WEEKDAY[i];
			if (rule[0] == month && (day - 1) / 7 + 1 == rule[1] && date.get(Calendar.DAY_OF_WEEK) == rule[2]) {
				return SOLAR.length + i;
			}
		}
		return -1;
	}

	static int getLunarFixedId(int lunarMonth, int lunarDay) {
		int i = indexOf(LUNAR, lunarMonth * 100 + lunarDay);
		return i < 0 ? -1 : SOLAR.length + SOLAR_WEEKDAY.length + i;
	}

	/** New Year's Eve when the next solar day is the first of the lunar year (0-based month). */
	static int getLunarDynamicId(int year, int month, int day) {
		GregorianCalendar next = new GregorianCalendar(TimeZone.GMT_ZONE);
		next.clear();
		next.set(year, month, day + 1);
		ChineseCalendar lunar = new ChineseCalendar(TimeZone.GMT_ZONE);
		lunar.setTimeInMillis(next.getTimeInMillis());
		boolean firstDay = lunar.get(Calendar.MONTH) == 0 && lunar.get(Calendar.IS_LEAP_MONTH) == 0
				&& lunar.get(Calendar.DAY_OF_MONTH) == 1;
		return firstDay ? NEW_YEARS_EVE : -1;
	}

	private static int indexOf(int[] table, int key) {
		for (int i = 0; i < table.length; i++) {
			if (table[i] == key) {
				return i;
			}
		}
		return -1;
	}
}
