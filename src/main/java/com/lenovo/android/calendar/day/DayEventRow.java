package com.lenovo.android.calendar.day;

/**
 * One row of a day list (the main screen's day and the list widgets). type: 0 day separator,
 * 1 birthday, 2 flight, 3 credit card (monthly on dayOfMonth), 5 reminder, 6 system calendar
 * event, 12 remember, 13 countdown, 14 past time.
 */
public class DayEventRow {
	public long id;
	public int type;
	public String title;
	public String subtitle;
	public long startMillis;
	public long endMillis;
	public int allDay;
	public int lunar;
	public int julianDay;
	public int dayOfMonth;
	public int alarmType;
	public String timezone;
	public String location;
	public int dataId;
	public int year;
	public int month;
	public int day;
	public int fromYear;
	public int fromMonth;
	public int fromDay;
}
