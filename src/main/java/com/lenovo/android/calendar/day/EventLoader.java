package com.lenovo.android.calendar.day;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.Log;
import android.view.View;

import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the rows of one day for the day list on a background thread: system calendar instances,
 * birthdays, the app's reminders and notes, with the same day rules that MonthEventLoader marks by.
 */
public class EventLoader {
	private static final String TAG = "DayEventLoader";
	private static final String[] INSTANCE_PROJECTION = new String[] {
		CalendarContract.Instances.EVENT_ID,
		CalendarContract.Instances.BEGIN,
		CalendarContract.Instances.END,
		CalendarContract.Instances.ALL_DAY,
		CalendarContract.Instances.TITLE,
		CalendarContract.Instances.EVENT_LOCATION,
		CalendarContract.Instances.EVENT_TIMEZONE,
	};

	private final Context context;
	private ExecutorService executor;
	private int generation;

	public EventLoader(Context context) {
		this.context = context;
	}

	public synchronized void start() {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
	}

	public synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		generation++;
	}

	/**
	 * Fills out with the day's rows, then runs onDone on the view's thread; a load that a newer
	 * one or stop() overtakes runs onCancel instead.
	 */
	public synchronized void loadEvents(final View view, final int julianDay,
			final ArrayList<DayEventRow> out, final Runnable onDone, final Runnable onCancel) {
		if (executor == null) {
			onCancel.run();
			return;
		}
		final int id = ++generation;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final ArrayList<DayEventRow> rows = load(julianDay);
				view.post(new Runnable() {
					@Override
					public void run() {
						if (isCurrent(id)) {
							out.addAll(rows);
							onDone.run();
						} else {
							onCancel.run();
						}
					}
				});
			}
		});
	}

	private synchronized boolean isCurrent(int id) {
		return id == generation;
	}

	public ArrayList<DayEventRow> load(int julianDay) {
		ArrayList<DayEventRow> rows = new ArrayList<DayEventRow>();
		Time time = new Time();
		time.setJulianDay(julianDay);
		long dayStart = time.toMillis(true);
		time.setJulianDay(julianDay + 1);
		long dayEnd = time.toMillis(true);
		loadInstances(rows, julianDay);
		loadBirthdays(rows, julianDay, dayStart);
		loadReminders(rows, CalendarContract2.EventUris.APP_EVENT_REMINDER, 5, julianDay, true);
		loadReminders(rows, CalendarContract2.EventUris.APP_EVENT_REMEMBER, 12, julianDay, false);
		loadReminders(rows, CalendarContract2.EventUris.APP_EVENT_COUNTDOWN, 13, julianDay, false);
		loadReminders(rows, CalendarContract2.EventUris.APP_EVENT_PASTTIME, 14, julianDay, false);
		loadCardsAndFlights(rows, dayStart, dayEnd);
		Collections.sort(rows, new Comparator<DayEventRow>() {
			@Override
			public int compare(DayEventRow a, DayEventRow b) {
				if (a.allDay != b.allDay) {
					return b.allDay - a.allDay;
				}
				return a.startMillis < b.startMillis ? -1 : (a.startMillis == b.startMillis ? 0 : 1);
			}
		});
		return rows;
	}

	private Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		try {
			return context.getContentResolver().query(uri, projection, selection, args, order);
		} catch (RuntimeException e) {
			Log.w(TAG, "query " + uri + " failed", e);
			return null;
		}
	}

	private void loadInstances(ArrayList<DayEventRow> rows, int julianDay) {
		Uri.Builder builder = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
		ContentUris.appendId(builder, julianDay);
		ContentUris.appendId(builder, julianDay);
		Cursor c = query(builder.build(), INSTANCE_PROJECTION, CalendarContract.Instances.VISIBLE + "=1", null,
				CalendarContract.Instances.BEGIN);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				DayEventRow row = new DayEventRow();
				row.type = 6;
				row.id = c.getLong(0);
				row.startMillis = c.getLong(1);
				row.endMillis = c.getLong(2);
				row.allDay = c.getInt(3);
				row.title = c.getString(4);
				row.location = c.getString(5);
				row.timezone = c.getString(6);
				rows.add(row);
			}
		} finally {
			c.close();
		}
	}

	private void loadBirthdays(ArrayList<DayEventRow> rows, int julianDay, long dayStart) {
		Cursor c = query(CalendarContract2.BirthdayUris.APP_BIRTHDAY, null, "is_deleted=0", null, null);
		if (c == null) {
			return;
		}
		try {
			Time day = new Time();
			day.setJulianDay(julianDay);
			LunarDate lunar = null;
			while (c.moveToNext()) {
				int year = c.getInt(c.getColumnIndex("year"));
				int month = c.getInt(c.getColumnIndex("month"));
				int dayOfMonth = c.getInt(c.getColumnIndex("day"));
				int isLunar = c.getInt(c.getColumnIndex("IsLunar"));
				boolean match;
				if (isLunar != 0) {
					if (lunar == null) {
						lunar = LunarCalendarUtil.getInstance(context).solarToLunar(day.year, day.month, day.monthDay);
					}
					match = year <= lunar.lunarYear && month == lunar.lunarMonth && dayOfMonth == lunar.lunarDay
							&& lunar.lunarMonthType == 1;
				} else {
					match = year <= day.year && month - 1 == day.month && dayOfMonth == day.monthDay;
				}
				if (match) {
					DayEventRow row = new DayEventRow();
					row.type = 1;
					row.id = c.getLong(c.getColumnIndex("_id"));
					row.title = c.getString(c.getColumnIndex("Name"));
					row.lunar = isLunar;
					row.allDay = 1;
					row.startMillis = dayStart;
					rows.add(row);
				}
			}
		} finally {
			c.close();
		}
	}

	/**
	 * alarm_type: 1 daily, 2 workdays, 3 weekly, 4 monthly on the n-th weekday, 5 monthly, 6 yearly,
	 * else once on StartDate.
	 */
	private void loadReminders(ArrayList<DayEventRow> rows, Uri uri, int type, int julianDay, boolean fromStart) {
		Cursor c = query(uri, null, null, null, null);
		if (c == null) {
			return;
		}
		try {
			Time day = new Time();
			day.setJulianDay(julianDay);
			while (c.moveToNext()) {
				if (type == 5 && "traffic".equals(c.getString(c.getColumnIndex("from_location")))) {
					continue;
				}
				long start = c.getLong(c.getColumnIndex("StartDate"));
				int alarmType = c.getInt(c.getColumnIndex("alarm_type"));
				Time startTime = new Time();
				startTime.set(start);
				int startDay = Time.getJulianDay(start, startTime.gmtoff);
				if (fromStart && julianDay < startDay) {
					continue;
				}
				boolean match;
				switch (alarmType) {
				case 1:
					match = true;
					break;
				case 2:
					match = day.weekDay != 0 && day.weekDay != 6;
					break;
				case 3:
					match = day.weekDay == startTime.weekDay;
					break;
				case 4:
					match = day.weekDay == startTime.weekDay
							&& (day.monthDay - 1) / 7 == (startTime.monthDay - 1) / 7;
					break;
				case 5:
					match = day.monthDay == startTime.monthDay;
					break;
				case 6:
					match = day.monthDay == startTime.monthDay && day.month == startTime.month;
					break;
				default:
					match = julianDay == startDay;
				}
				if (match) {
					DayEventRow row = new DayEventRow();
					row.type = type;
					row.id = c.getLong(c.getColumnIndex("_id"));
					row.title = c.getString(c.getColumnIndex("Title"));
					row.alarmType = alarmType;
					Time at = new Time(day);
					at.hour = startTime.hour;
					at.minute = startTime.minute;
					row.startMillis = at.normalize(true);
					row.endMillis = row.startMillis;
					rows.add(row);
				}
			}
		} finally {
			c.close();
		}
	}

	/** Credit card (type 0), note (type 2) and flight (type 3) rows on their StartDate. */
	private void loadCardsAndFlights(ArrayList<DayEventRow> rows, long dayStart, long dayEnd) {
		Cursor c = query(CalendarContract2.EventUris.APP_EVENT, null, "StartDate<? AND StartDate>=?",
				new String[] { String.valueOf(dayEnd), String.valueOf(dayStart) }, null);
		if (c == null) {
			return;
		}
		try {
			while (c.moveToNext()) {
				int kind = c.getInt(c.getColumnIndex("type"));
				if (kind != 0 && kind != 2 && kind != 3) {
					continue;
				}
				DayEventRow row = new DayEventRow();
				row.type = kind == 0 ? 3 : kind == 2 ? 15 : 2;
				row.id = c.getLong(c.getColumnIndex("_id"));
				row.title = c.getString(c.getColumnIndex("Title"));
				row.subtitle = row.title;
				row.dayOfMonth = c.getInt(c.getColumnIndex("DayOfMonth"));
				row.startMillis = c.getLong(c.getColumnIndex("StartDate"));
				row.endMillis = row.startMillis;
				rows.add(row);
			}
		} finally {
			c.close();
		}
	}
}
