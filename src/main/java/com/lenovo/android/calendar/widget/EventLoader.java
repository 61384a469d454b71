package com.lenovo.android.calendar.widget;

import android.content.Context;

import com.lenovo.android.calendar.day.DayEventRow;

import java.util.ArrayList;

/**
 * Loads the rows of a range of Julian days for the widgets: a day separator (type 0) before each
 * day's rows, which the day list's loader gives in the same order as on the main screen.
 */
public class EventLoader {
	private final com.lenovo.android.calendar.day.EventLoader dayLoader;
	private final int startDay;
	private final int endDay;

	/** The rows follow the device zone, as the day list's do; timeZone and type are not needed. */
	public EventLoader(Context context, String timeZone, int startDay, int endDay, int type) {
		this.dayLoader = new com.lenovo.android.calendar.day.EventLoader(context);
		this.startDay = startDay;
		this.endDay = endDay;
	}

	public ArrayList<DayEventRow> load() {
		ArrayList<DayEventRow> rows = new ArrayList<DayEventRow>();
		for (int day = startDay; day <= endDay; day++) {
			DayEventRow separator = new DayEventRow();
			separator.type = 0;
			separator.julianDay = day;
			rows.add(separator);
			rows.addAll(dayLoader.load(day));
		}
		return rows;
	}
}
