package com.lenovo.android.calendar.extensions;

import android.content.Context;
import android.icu.text.DateFormat;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.ChineseCalendar;
import android.icu.util.GregorianCalendar;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;

import com.lenovo.android.calendar.R;

import java.util.Locale;

/**
 * The Chinese lunar calendar: conversion between solar and lunar dates, month lengths and leap
 * months (android.icu's ChineseCalendar), lunar texts, festivals and the 24 solar terms.
 * Solar months are 0-based unless a method says otherwise; lunar months are 1-based, and a
 * LunarDate's lunarMonthType is 0 for a leap month, 1 for an ordinary one.
 */
public class LunarCalendarUtil {

	/** ChineseCalendar's EXTENDED_YEAR of a lunar year is that year plus this. */
	private static final int EPOCH_OFFSET = 2637;
	private static final long DAY_MILLIS = 86400000L;
	/** Solar terms are reckoned on Beijing dates. */
	private static final long BEIJING_OFFSET = 8 * 3600000L;

	private static LunarCalendarUtil instance;

	private final String[] festivals;
	private final String[] solarTerms;
	private final ChineseCalendar lunar = new ChineseCalendar(TimeZone.GMT_ZONE);
	private final GregorianCalendar solar = new GregorianCalendar(TimeZone.GMT_ZONE);
	private final SimpleDateFormat dateFormat;
	private final SimpleDateFormat monthFormat;
	private final SimpleDateFormat dayFormat;

	private LunarCalendarUtil(Context context) {
		festivals = context.getResources().getStringArray(R.array.festivals);
		solarTerms = context.getResources().getStringArray(R.array.solar_terms);
		ULocale zh = new ULocale("zh@calendar=chinese");
		String pattern = ((SimpleDateFormat) DateFormat.getInstanceForSkeleton(lunar, "UMMMd", zh)).toPattern();
		dateFormat = format(pattern, zh);
		monthFormat = format("MMM", zh);
		dayFormat = format("d", zh);
	}

	private SimpleDateFormat format(String pattern, ULocale locale) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, "d=hanidays", locale);
		f.setCalendar(lunar);
		return f;
	}

	public static synchronized LunarCalendarUtil getInstance(Context context) {
		if (instance == null) {
			instance = new LunarCalendarUtil(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	/** Drops the instance, so the next getInstance reads the texts again (e.g. after a locale change). */
	public static synchronized void reset() {
		instance = null;
	}

	/** Lunar texts are shown for the Chinese language only. */
	public boolean isLunarSupported() {
		return Locale.getDefault().getLanguage().equals("zh");
	}

	// ---- solar to lunar

	public synchronized LunarDate solarToLunar(int year, int month, int day) {
		setSolar(year, month, day);
		return new LunarDate(lunar.get(Calendar.EXTENDED_YEAR) - EPOCH_OFFSET, lunar.get(Calendar.MONTH) + 1,
				lunar.get(Calendar.DAY_OF_MONTH), lunar.get(Calendar.IS_LEAP_MONTH) == 1 ? 0 : 1);
	}

	public LunarDate solarToLunar(java.util.Calendar calendar) {
		return solarToLunar(calendar.get(java.util.Calendar.YEAR), calendar.get(java.util.Calendar.MONTH),
				calendar.get(java.util.Calendar.DAY_OF_MONTH));
	}

	public LunarDate toLunar(int year, int month, int day) {
		return solarToLunar(year, month, day);
	}

	public LunarDate toLunarDate(int year, int month, int day) {
		return solarToLunar(year, month, day);
	}

	public LunarDate toLunarDate(java.util.Calendar calendar) {
		return solarToLunar(calendar);
	}

	public LunarDate getLunarDate(int year, int month, int day) {
		return solarToLunar(year, month, day);
	}

	// ---- lunar to solar

	/** The solar date of a lunar date, as {year, 0-based month, day}. */
	public synchronized int[] lunarToSolar(LunarDate date) {
		setLunar(date.lunarYear, date.lunarMonth, date.lunarMonthType == 0, date.lunarDay);
		solar.setTimeInMillis(lunar.getTimeInMillis());
		return new int[] { solar.get(Calendar.YEAR), solar.get(Calendar.MONTH), solar.get(Calendar.DAY_OF_MONTH) };
	}

	public int[] toSolar(LunarDate date) {
		return lunarToSolar(date);
	}

	public int[] toSolarDate(LunarDate date) {
		return lunarToSolar(date);
	}

	// ---- months of a lunar year

	/** The leap month (1-12) of a lunar year, 0 when it has none. */
	public synchronized int getLeapMonth(int lunarYear) {
		for (int month = 1; month <= 12; month++) {
			setLunar(lunarYear, month, true, 1);
			if (lunar.get(Calendar.IS_LEAP_MONTH) == 1 && lunar.get(Calendar.MONTH) == month - 1) {
				return month;
			}
		}
		return 0;
	}

	/** Days of the leap month of a lunar year, 0 when it has none. */
	public synchronized int getLeapMonthDays(int lunarYear) {
		int leapMonth = getLeapMonth(lunarYear);
		if (leapMonth == 0) {
			return 0;
		}
		setLunar(lunarYear, leapMonth, true, 1);
		return lunar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/** Days of an ordinary lunar month (1-12). */
	public synchronized int getMonthDays(int lunarYear, int lunarMonth) {
		setLunar(lunarYear, lunarMonth, false, 1);
		return lunar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	// ---- texts of lunar dates

	/** Cyclic year, month and day of a lunar date, e.g. the first day of 2023. */
	public synchronized String formatLunarDate(LunarDate date) {
		setLunar(date.lunarYear, date.lunarMonth, date.lunarMonthType == 0, date.lunarDay);
		return dateFormat.format(lunar.getTime());
	}

	public String formatLunar(LunarDate date) {
		return formatLunarDate(date);
	}

	public String getLunarDateText(LunarDate date) {
		return formatLunarDate(date);
	}

	public String getLunarDateString(LunarDate date) {
		return formatLunarDate(date);
	}

	/** Name of the month of a lunar date, with the leap prefix for a leap month. */
	public synchronized String formatLunarMonth(LunarDate date) {
		setLunar(date.lunarYear, date.lunarMonth, date.lunarMonthType == 0, 1);
		return monthFormat.format(lunar.getTime());
	}

	public String getLunarMonthText(LunarDate date) {
		return formatLunarMonth(date);
	}

	public String getLunarMonthString(LunarDate date) {
		return formatLunarMonth(date);
	}

	public String getLunarMonthName(LunarDate date) {
		return formatLunarMonth(date);
	}

	/** Name of a lunar day of the month (1-30). */
	public synchronized String formatLunarDay(int day) {
		setLunar(2000, 1, false, day);
		return dayFormat.format(lunar.getTime());
	}

	public String getDayName(int day) {
		return formatLunarDay(day);
	}

	public String getLunarDayText(int day) {
		return formatLunarDay(day);
	}

	public String getLunarDayString(int day) {
		return formatLunarDay(day);
	}

	public String getLunarDayName(int day) {
		return formatLunarDay(day);
	}

	/** Text of a day's cell: the month name on the first of a lunar month, else the day name. */
	public String getLunarDay(int year, int month, int day) {
		LunarDate date = solarToLunar(year, month, day);
		return date.lunarDay == 1 ? formatLunarMonth(date) : formatLunarDay(date.lunarDay);
	}

	public String getLunarText(int year, int month, int day) {
		return getLunarDay(year, month, day);
	}

	// ---- festivals and solar terms

	/** Lunar festivals of a solar date, each followed by ";", or "" when none. */
	public String getLunarString(int year, int month, int day) {
		LunarDate date = solarToLunar(year, month, day);
		return date.lunarMonthType == 0 ? "" : festivalText(FestivalUtil.getLunarFixedId(date.lunarMonth, date.lunarDay));
	}

	/** Lunar festivals that depend on the month's length (New Year's Eve); the month is 1-based. */
	public String getLunarDynamic(int year, int month, int day) {
		return festivalText(FestivalUtil.getLunarDynamicId(year, month - 1, day));
	}

	/** Solar festivals on a fixed date; the month is 1-based. */
	public String getGregorianString(int month, int day) {
		return festivalText(FestivalUtil.getGregorianFixedId(month, day));
	}

	/** Solar festivals on a weekday of a month (Mother's Day ...); the month is 1-based. */
	public String getGregorianDynamic(int year, int month, int day) {
		return festivalText(FestivalUtil.getGregorianDynamicId(year, month, day));
	}

	/** The solar term that begins on a date, followed by ";", or ""; the month is 1-based. */
	public String getSolarString(int year, int month, int day) {
		int term = getSolarTermIndex(year, month - 1, day);
		return term < 0 ? "" : solarTerms[term] + ";";
	}

	/** Everything a date is known for: lunar and solar festivals, then its solar term. */
	public String getDayInfo(int year, int month, int day) {
		return getLunarString(year, month, day) + getLunarDynamic(year, month + 1, day)
				+ getGregorianString(month + 1, day) + getGregorianDynamic(year, month + 1, day)
				+ getSolarString(year, month + 1, day);
	}

	public String getFestival(int year, int month, int day) {
		return getDayInfo(year, month, day);
	}

	public String getFestivalText(int year, int month, int day) {
		return getDayInfo(year, month, day);
	}

	/** The day's festivals and term after a space, for a line that shows the lunar date first. */
	public String getSpecialDayText(int year, int month, int day) {
		return spaced(getDayInfo(year, month, day));
	}

	public String getLunarFestival(int year, int month, int day) {
		return spaced(getLunarString(year, month, day) + getLunarDynamic(year, month + 1, day));
	}

	public String getSolarTerm(int year, int month, int day) {
		return spaced(getSolarString(year, month + 1, day));
	}

	private static String spaced(String names) {
		return names.isEmpty() ? "" : " " + names.substring(0, names.length() - 1).replace(';', ' ');
	}

	private String festivalText(int id) {
		return id < 0 ? "" : festivals[id] + ";";
	}

	/**
	 * Index of the solar term that begins on a Beijing date (0 is the spring equinox at 0 degrees,
	 * each next one 15 degrees of the sun's longitude later), -1 when none does.
	 */
	static int getSolarTermIndex(int year, int month, int day) {
		java.util.GregorianCalendar utc = new java.util.GregorianCalendar(java.util.TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(year, month, day);
		long start = utc.getTimeInMillis() - BEIJING_OFFSET;
		int before = (int) Math.floor(sunLongitude(start) / 15);
		int after = (int) Math.floor(sunLongitude(start + DAY_MILLIS) / 15);
		return before == after ? -1 : after % 24;
	}

	/** Apparent longitude of the sun in degrees (0-360) at a time, after Meeus' low-accuracy formulas. */
	private static double sunLongitude(long millis) {
		double t = (millis / (double) DAY_MILLIS + 2440587.5 - 2451545.0) / 36525;
		double l0 = 280.46646 + 36000.76983 * t + 0.0003032 * t * t;
		double m = Math.toRadians(357.52911 + 35999.05029 * t - 0.0001537 * t * t);
		double c = (1.914602 - 0.004817 * t - 0.000014 * t * t) * Math.sin(m)
				+ (0.019993 - 0.000101 * t) * Math.sin(2 * m) + 0.000289 * Math.sin(3 * m);
		double omega = Math.toRadians(125.04 - 1934.136 * t);
		double lambda = l0 + c - 0.00569 - 0.00478 * Math.sin(omega);
		return ((lambda % 360) + 360) % 360;
	}

	private void setSolar(int year, int month, int day) {
		solar.clear();
		solar.set(year, month, day);
		lunar.setTimeInMillis(solar.getTimeInMillis());
	}

	private void setLunar(int lunarYear, int lunarMonth, boolean leap, int day) {
		lunar.clear();
		lunar.set(Calendar.EXTENDED_YEAR, lunarYear + EPOCH_OFFSET);
		lunar.set(Calendar.MONTH, lunarMonth - 1);
		lunar.set(Calendar.IS_LEAP_MONTH, leap ? 1 : 0);
		lunar.set(Calendar.DAY_OF_MONTH, day);
	}
}
