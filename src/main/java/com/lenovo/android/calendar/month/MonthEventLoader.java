/*
 * Works out, off the main thread, which days of an inclusive Julian-day range get a mark in a
 * month view. buildDayMarks starts every day from firstDay to lastDay at -1. Each mark step then
 * queries one content source and sets matching days to 6: calendar instances, birthdays, three
 * reminder tables driven by alarm_type repeat rules, one reminder table that skips "traffic" rows
 * and marks only from the start day on, and a typed-event table. Every step catches its own
 * exceptions and closes its cursor, so one failing source leaves the other marks in place. Loading
 * is forced on start and cancelled on stop or reset, and the SparseIntArray becomes the load
 * result.
 */
package com.lenovo.android.calendar.month;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;
import android.util.SparseIntArray;

import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.PreferenceUtil;

import java.util.Calendar;

/**
 * Builds a map from Julian day to a mark value for the month view: days in range start at -1
 * and days that have events, birthdays or reminders are set to 6.
 */

public class MonthEventLoader extends android.support.v4.content.AsyncTaskLoader {

    /**
     * Start of the time window in epoch millis; it is appended to the Instances URI and is the
     * inclusive lower bound of the typed-event query.
     */
    private long startMillis;
    /**
     * End of the time window in epoch millis; it is appended to the Instances URI and is the
     * exclusive upper bound of the typed-event query.
     */
    private long endMillis;
    /**
     * When true, buildWhereClause also filters out instances the user has declined.
     */
    private boolean hideDeclined;
    /**
     * First Julian day of the range; every day loop in this class runs from here to lastDay
     * inclusive.
     */
    private int firstDay;
    /**
     * Last Julian day of the range, inclusive; markEvents clamps instance end days to this value.
     */
    private int lastDay;
    /**
     * Used only by markBirthdays, to turn each solar day of the range into a lunar date.
     */
    private LunarCalendarUtil lunarCalendar;
    
    /**
     * Only START_DAY and END_DAY are read, in markEvents. Columns are looked up by name, so the
     * order here does not matter.
     */
    public static final String[] EVENT_PROJECTION = new String[] {
        CalendarContract.Instances.EVENT_ID,
        CalendarContract.Instances._ID,
        CalendarContract.Instances.START_DAY,
        CalendarContract.Instances.END_DAY,
    };

    /**
     * The raw AsyncTaskLoader type makes this return Object; callers get the SparseIntArray from
     * buildDayMarks.
     */
    @Override
    public Object loadInBackground() {
        // Runs all content queries on the loader's worker thread.
        return buildDayMarks();
    }
    
    /**
     * first and last are inclusive Julian days. If first is greater than last, every range loop
     * does nothing.
     */
    public MonthEventLoader(Context context, int first, int last, long startMillis, long endMillis, boolean hideDeclined) {
        super(context);
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.hideDeclined = hideDeclined;
        this.firstDay = first;
        this.lastDay = last;
        // The lunar helper is fetched once here, so markBirthdays does not look it up for every
        // row.
        this.lunarCalendar = LunarCalendarUtil.getInstance(context);
    }

    @Override
    protected void onStartLoading() {
        // Reloads each time loading starts; no earlier result is kept or handed back.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Asks the loader to cancel any background load still running.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // Reset also cancels a running load, so a result is not delivered after the loader is
        // reset.
        onStopLoading();
    }
    
    /**
     * The Instances content URI takes begin and end millis as two trailing path segments, and the
     * provider expands recurring events into single instances inside that window.
     */
    private Uri buildInstancesUri() {
        final Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // Begin must be appended before end, because the provider reads the two segments in that
        // order.
        ContentUris.appendId(builder, this.startMillis);
        ContentUris.appendId(builder, this.endMillis);
        return builder.build();
    }
    
    /**
     * Builds the selection string by concatenation. Only framework constants are used, so no
     * selection arguments are needed.
     */
    private String buildWhereClause() {

        // Only instances from visible calendars are counted.
        String wherestr = CalendarContract.Instances.VISIBLE + "=1"; // visible
        if (this.hideDeclined) {
            // With hideDeclined the result reads like "visible=1 AND selfAttendeeStatus!=2", so
            // instances whose self-attendee status is declined add no mark.
            wherestr += (" AND " + CalendarContract.Instances.SELF_ATTENDEE_STATUS + "!=" + CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED);
        }
        return wherestr;
    }
    
    /**
     * Every mark step writes the same value, 6, so the order of the calls below does not change
     * the result; a day is 6 if any source matches it and -1 otherwise.
     */
    public SparseIntArray buildDayMarks() {
        SparseIntArray list = new SparseIntArray();
        // Pre-filling -1 gives each day in range an entry, so a reader can tell an unmarked day in
        // range from a key that is absent.
        for(int i = this.firstDay ; i <= this.lastDay ; i++){
            list.put(i, -1);
        }
        
        // Each step opens, reads and closes its own cursor and swallows its own exceptions, so the
        // steps below still run if one source fails.
        markEvents(list);
        markBirthdays(list);
        markNonTrafficAlarms(list);
        markTypedEvents(list);
        markAlarmReminders(list);
        markRepeatingReminders(list);
        markReminders(list);
        if (PreferenceUtil.isExtraMarkEnabled(getContext())) {
            applyExtraMarks(list);
        }
        
        return list;
    }
    
    private void markEvents(SparseIntArray list){
        Cursor cursor = null;
        try {
            // Sorting by start day, start minute and title does not affect the marks; every
            // returned instance is handled the same way.
            cursor = getContext().getContentResolver().query(buildInstancesUri(), 
                    EVENT_PROJECTION, buildWhereClause(), null, "startDay,startMinute,title");
            if (cursor != null) {
                // Null check first, because query may return null, for example when the provider
                // cannot be resolved.
                while (cursor.moveToNext()) {
                    int startday = cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.START_DAY));
                	int endday = cursor.getInt(cursor.getColumnIndex(CalendarContract.Instances.END_DAY));
                	// Clamps the instance span to the loaded range so only days in range are
                	// written. Example: startDay 2460385 and endDay 2460395 with the range
                	// 2460390..2460420 mark 2460390 through 2460395.
                	startday = startday > this.firstDay ? startday: this.firstDay;
                	// If an instance ends before firstDay or starts after lastDay, the clamped
                	// start ends up greater than the clamped end and the loop writes nothing.
                	endday = endday > this.lastDay ? this.lastDay : endday;

                    for (int i = startday; i <= endday; ++i) {
                        list.put(i, 6);
                    }
                }
            }
        } catch (Exception e) {
            // A failure stops reading this source only; days already set here keep their marks.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    private void applyExtraMarks(SparseIntArray list) {
    }
    
    /**
     * Marks birthdays that are not deleted (is_deleted=0), lunar or solar.
     * @param list
     */
    private void markBirthdays(SparseIntArray list){
        // Rows carry year, month and day columns plus an IsLunar flag. Lunar rows are matched
        // against the lunar date of each day in range; solar rows are matched on month and day.
        Cursor cursor = null;
        try {
            // Soft-deleted birthdays are filtered out by the provider through this selection.
            cursor = getContext().getContentResolver().query(CalendarContract2.BirthdayUris.APP_BIRTHDAY
            		, null, "is_deleted=0", null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                	int year = cursor.getInt(cursor.getColumnIndex("year"));
                	int month = cursor.getInt(cursor.getColumnIndex("month"));
                	int day = cursor.getInt(cursor.getColumnIndex("day"));
                	int IsLunar = cursor.getInt(cursor.getColumnIndex("IsLunar"));
                	// A single Time is reused for every Julian-day conversion in this row, so no
                	// new object is made per day.
                	Time cacheTime = new Time();
                	if (IsLunar!=0) {
                	    // Converts every day in range to a lunar date, so the cost is the number
                	    // of days times the number of lunar rows.
                	    for(int i = this.firstDay ; i <= this.lastDay ; i++){
                	    	cacheTime.setJulianDay(i);
                	    	cacheTime.normalize(true);
                	    	LunarDate l = lunarCalendar.solarToLunar(cacheTime.year, cacheTime.month, cacheTime.monthDay);
                	    	// year <= lunarYear marks the birthday every year from the birth year
                	    	// on and never before it. A day matches only when its lunar month and
                	    	// day are equal and the converted date's month type is 1.
                	    	if (year <= l.lunarYear && month == l.lunarMonth && day == l.lunarDay
                	    		&& l.lunarMonthType == 1) {
                                list.put(i, 6);
                	    	}
                	    }
                		// Lunar rows stop here and never fall through to the solar matching below.
                		continue;
                	}
                	//solar
                	Calendar calendar = Calendar.getInstance();
                    // Clears the time of day so the stored date stands for local midnight. The
                    // date set below does not touch these fields.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    // Calendar months start at 0 while the stored month starts at 1, hence
                    // month-1. Example: year 1990, month 3, day 15 becomes 15 March 1990.
                    calendar.set(year, month-1, day);
                	long tempmd = calendar.getTimeInMillis();
                	Time cacheEventTime = new Time();
                	// Time also uses 0-based months, so cacheEventTime.month can be compared
                	// directly with the months of the days in range.
                	cacheEventTime.set(tempmd);
                	cacheEventTime.normalize(true);

                	for(int i = this.firstDay ; i <= this.lastDay ; i++){
                		cacheTime.setJulianDay(i);
                		cacheTime.normalize(true);
                		// Matches the same month and day in the birth year or any later year.
                		// Example: a birthday stored as 1990-03-15 marks the day 2024-03-15 in a
                		// March 2024 range.
                		if(cacheEventTime.year <= cacheTime.year &&
                		   cacheEventTime.month == cacheTime.month &&
                		   cacheEventTime.monthDay == cacheTime.monthDay) {
                                list.put(i, 6);
                		}
                	 }

                }
            }
        } catch (Exception e) {
            // Birthday marks already written stay in place if a later row fails.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * APP_EVENT_PASTTIME
     * @param list
     */
    private void markReminders(SparseIntArray list){
    	// Each row gives a StartDate in millis and an alarm_type. The type picks the repeat rule
    	// used to mark days in range. Here no row is limited to dates on or after its start date.
    	Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(CalendarContract2.EventUris.APP_EVENT_PASTTIME, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                	long tempmd = cursor.getLong(cursor.getColumnIndex("StartDate"));
                	int alarmType = cursor.getInt(cursor.getColumnIndex("alarm_type"));
                	
                	// Type 1 marks every day in range.
                	if (alarmType == 1) {//天
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			list.put(i, 6);
                		}
                	} else if (alarmType == 2) {//工作日
                		Time cacheTime = new Time();
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			// Time.weekDay runs from 0 for Sunday to 6 for Saturday, so this keeps
                			// Monday to Friday.
                			if ((cacheTime.weekDay!=0)&&(cacheTime.weekDay!=6)) {
                                list.put(i, 6);
							}
                		}
                	} else if (alarmType == 3) {//周
                		Time cacheEventTime = new Time();
                		// Time.set from millis fills weekDay and the other fields in the default
                		// time zone; days in range match on that weekday.
                		cacheEventTime.set(tempmd);
                		Time cacheTime = new Time();
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			if(cacheTime.weekDay == cacheEventTime.weekDay) {
                                list.put(i, 6);
                			}
                		}
                	} else if (alarmType == 4) {//月
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		Time cacheTime = new Time();
                		// (monthDay - 1) / 7 gives the 7-day block of the month. Example: the 15th
                		// gives 14 / 7 = 2, so a Tuesday the 15th marks every Tuesday that falls
                		// on days 15 to 21.
                		int cacheNumberOfWeek = (cacheEventTime.monthDay - 1) /7;
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			int numberOfWeek = (cacheTime.monthDay - 1)/7;
                			int weekDay = cacheTime.weekDay;
                			if(weekDay == cacheEventTime.weekDay 
                					&& numberOfWeek == cacheNumberOfWeek) {
                                list.put(i, 6);
                			}
                		}
                	} else if (alarmType == 5) {//月
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		Time cacheTime = new Time();
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			// Matches by day of month only. A start on the 31st marks nothing in
                			// months that are shorter.
                			if(cacheEventTime.monthDay == cacheTime.monthDay) {
                                list.put(i, 6);
                			}
                		}
                	} else if (alarmType == 6) {//年
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		Time cacheTime = new Time();
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			// Yearly rule: the month and day of month must both match, and the
                			// year is ignored.
                			if(cacheEventTime.monthDay == cacheTime.monthDay
                					&& cacheEventTime.month == cacheTime.month) {
                                list.put(i, 6);
                			}
                		}
                	} else {//一次性
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			// Other types mark only the start day, taken as a local Julian day
                			// using the zone offset that set() filled in. The loop writes it only
                			// when that day is in range.
                			if(i == Time.getJulianDay(tempmd, cacheEventTime.gmtoff)) {
                                list.put(i, 6);
                			}
                		}
                	}
                }
            }
        } catch (Exception e) {
            // Reminder marks already written stay in place if a later row fails.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * APP_EVENT_COUNTDOWN
     * @param list
     */
    private void markRepeatingReminders(SparseIntArray list){
    	// Uses the same alarm_type rules as markReminders, but reads a different reminder table.
    	Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(CalendarContract2.EventUris.APP_EVENT_COUNTDOWN, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                	long tempmd = cursor.getLong(cursor.getColumnIndex("StartDate"));
                	
                	int alarmType = cursor.getInt(cursor.getColumnIndex("alarm_type"));
                	
                	// Type 1 marks every day in range.
                	if (alarmType == 1) {//天
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			list.put(i, 6);
                		}
                	} else if (alarmType == 2) {//工作日
                		Time cacheTime = new Time();
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			// Keeps Monday to Friday, weekDay values 1 to 5.
                			if ((cacheTime.weekDay!=0)&&(cacheTime.weekDay!=6)) {
                                list.put(i, 6);
							}
                		}
                	} else if (alarmType == 3) {//周
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		Time cacheTime = new Time();
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			if(cacheTime.weekDay == cacheEventTime.weekDay) {
                                list.put(i, 6);
                			}
                		}      	
                	} else if (alarmType == 4) {//月
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		Time cacheTime = new Time();
                		// Same 7-day-block rule as markReminders: weekday and (monthDay - 1) / 7
                		// must both match the start date.
                		int cacheNumberOfWeek = (cacheEventTime.monthDay - 1) /7;
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			int numberOfWeek = (cacheTime.monthDay - 1)/7;
                			int weekDay = cacheTime.weekDay;
                			if(weekDay == cacheEventTime.weekDay 
                					&& numberOfWeek == cacheNumberOfWeek) {         
                                list.put(i, 6);
                			}
                		}   
                		
                	} else if (alarmType == 5) {//月
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		Time cacheTime = new Time();
                		
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			// Matches by day of month only.
                			if(cacheEventTime.monthDay == cacheTime.monthDay) {                   
                          list.put(i, 6);
                			}
                		}
                		
                	} else if (alarmType == 6) {//年
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
				    	Time cacheTime = new Time();
				    	for(int i = this.firstDay ; i <= this.lastDay ; i++){
				    		cacheTime.setJulianDay(i);
				    		cacheTime.normalize(true);
				    		// Yearly rule: month and day of month must both match.
				    		if (cacheEventTime.monthDay == cacheTime.monthDay
				    			&& cacheEventTime.month == cacheTime.month) {
                       list.put(i, 6);
				    		}
				    	}
                	} else {//一次性
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		 for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			 // Marks the start day only, when it falls in range.
                			 if(i == Time.getJulianDay(tempmd, cacheEventTime.gmtoff)) {                   
                                 list.put(i, 6);
                			 }
                		}
                	}
                }
            }
        } catch (Exception e) {
            // A failure here does not undo marks from earlier steps.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * APP_EVENT_REMEMBER
     * @param list
     */
    private void markAlarmReminders(SparseIntArray list){
    	// Uses the same alarm_type rules as markReminders, for the remember table.
    	Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(CalendarContract2.EventUris.APP_EVENT_REMEMBER, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                	long tempmd = cursor.getLong(cursor.getColumnIndex("StartDate"));
                	int alarmType = cursor.getInt(cursor.getColumnIndex("alarm_type"));
                	
                	// Type 1 marks every day in range.
                	if (alarmType == 1) {//天
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			list.put(i, 6);
                		}
                	} else if (alarmType == 2) {//工作日
                		Time cacheTime = new Time();
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			// Keeps Monday to Friday.
                			if ((cacheTime.weekDay!=0)&&(cacheTime.weekDay!=6)) {
                                list.put(i, 6);
							}
                		}
                	} else if (alarmType == 3) {//周
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		Time cacheTime = new Time();
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			if(cacheTime.weekDay == cacheEventTime.weekDay) {
                                list.put(i, 6);
                			}
                		}      	
                	} else if (alarmType == 4) {//月
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		Time cacheTime = new Time();
                		// Weekday and 7-day block of the month must both match the start date.
                		int cacheNumberOfWeek = (cacheEventTime.monthDay - 1) /7;
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			int numberOfWeek = (cacheTime.monthDay - 1)/7;
                			int weekDay = cacheTime.weekDay;
                			if(weekDay == cacheEventTime.weekDay 
                					&& numberOfWeek == cacheNumberOfWeek) {         
                                list.put(i, 6);
                			}
                		}        		
                	} else if (alarmType == 5) {//月
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		Time cacheTime = new Time();
                		
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			cacheTime.setJulianDay(i);
                			cacheTime.normalize(true);
                			// Matches by day of month only.
                			if(cacheEventTime.monthDay == cacheTime.monthDay) {                   
                          list.put(i, 6);
                			}
                		}
                		
                	} else if (alarmType == 6) {//年
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
				    	Time cacheTime = new Time();
				    	for(int i = this.firstDay ; i <= this.lastDay ; i++){
				    		cacheTime.setJulianDay(i);
				    		cacheTime.normalize(true);
				    		// Yearly rule: month and day of month must both match.
				    		if (cacheEventTime.monthDay == cacheTime.monthDay
				    			&& cacheEventTime.month == cacheTime.month) {
                       list.put(i, 6);
				    		}
				    	}
                	} else {//一次性
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		 for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			 // Marks the start day only, when it falls in range.
                			 if(i == Time.getJulianDay(tempmd, cacheEventTime.gmtoff)) {                   
                                 list.put(i, 6);
                			 }
                		}
                	}
                }
            }
        } catch (Exception e) {
            // A failure here does not undo marks from earlier steps.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }
    
    /**
     * APP_EVENT_REMINDER
     * from_location 为traffic的不标记，其余只标记开始日期及之后的日子
     * @param list
     */
    private void markNonTrafficAlarms(SparseIntArray list){
    	// Same repeat rules as markReminders, with two differences: rows whose from_location is
    	// "traffic" are skipped, and days before the start day are never marked.
    	Cursor cursor = null;
        try {
            cursor = getContext().getContentResolver().query(CalendarContract2.EventUris.APP_EVENT_REMINDER, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                	String traffic = cursor.getString(cursor.getColumnIndex("from_location"));
                	// A null from_location is not skipped; only the exact string "traffic" is.
                	if(traffic != null && traffic.equals("traffic")) continue;
                	
                	long tempmd = cursor.getLong(cursor.getColumnIndex("StartDate"));
                	Time cacheEventTime = new Time();
            		cacheEventTime.set(tempmd);
            		// The start date as a local Julian day. Every branch below compares days in
            		// range against it, so a repeat never reaches back before its start.
            		int eventJul = Time.getJulianDay(tempmd, cacheEventTime.gmtoff);
            		
                	int alarmType = cursor.getInt(cursor.getColumnIndex("alarm_type"));
                	
                	if (alarmType == 1) {//天
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			// Example: eventJul 2460400 with the range 2460390..2460420 marks
                			// 2460400 through 2460420 for a daily reminder.
                			if (i >= eventJul) {
                				list.put(i, 6);
                			}
                		}
                	} else if (alarmType == 2) {//工作日
                		Time cacheTime = new Time();
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			// The weekday test runs only for days on or after the start.
                			if (i >= eventJul) {
                    			cacheTime.setJulianDay(i);
                    			cacheTime.normalize(true);
                    			if ((cacheTime.weekDay!=0)&&(cacheTime.weekDay!=6)) {
                                    list.put(i, 6);
	    						}
							}
                		}
                	} else if (alarmType == 3) {//周
                		Time cacheEventTime0 = new Time();
                		cacheEventTime0.set(tempmd);
                		Time cacheTime = new Time();
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			// Weekly repeats begin with the start day's own weekday, on or after
                			// the start.
                			if (i >= eventJul) {
	                			cacheTime.setJulianDay(i);
	                			cacheTime.normalize(true);
	                			if(cacheTime.weekDay == cacheEventTime0.weekDay) {
	                                list.put(i, 6);
	                			}
                			}
                		}      	
                	} else if (alarmType == 4) {//月
                		Time cacheEventTime0 = new Time();
                		cacheEventTime0.set(tempmd);
                		Time cacheTime = new Time();
                		// The 7-day block of the start date. Example: the 8th gives 7 / 7 = 1, the
                		// second block.
                		int cacheNumberOfWeek = (cacheEventTime0.monthDay - 1) /7;
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			if (i >= eventJul) {
	                			cacheTime.setJulianDay(i);
	                			cacheTime.normalize(true);
	                			int numberOfWeek = (cacheTime.monthDay - 1)/7;
	                			int weekDay = cacheTime.weekDay;
	                			if(weekDay == cacheEventTime0.weekDay 
	                					&& numberOfWeek == cacheNumberOfWeek) {         
	                                list.put(i, 6);
	                			}
                			}
                		}        		
                	} else if (alarmType == 5) {//月
                		Time cacheEventTime0 = new Time();
                		cacheEventTime0.set(tempmd);
                		Time cacheTime = new Time();
                		
                		for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			// Monthly by date, on or after the start.
                			if (i >= eventJul) {
	                			cacheTime.setJulianDay(i);
	                			cacheTime.normalize(true);
	                			if(cacheEventTime0.monthDay == cacheTime.monthDay) {                   
	                          list.put(i, 6);
	                			}
                			}
                		}
                		
                	} else if (alarmType == 6) {//年
                		Time cacheEventTime0 = new Time();
                		cacheEventTime0.set(tempmd);
				    	Time cacheTime = new Time();
				    	for(int i = this.firstDay ; i <= this.lastDay ; i++){
				    		// Yearly by month and day, on or after the start.
				    		if (i >= eventJul) {
	                    		cacheTime.setJulianDay(i);
	                    		cacheTime.normalize(true);
	                    		if (cacheEventTime0.monthDay == cacheTime.monthDay
	                    			&& cacheEventTime0.month == cacheTime.month) {
	                    			list.put(i, 6);
	                    		}
							}
				    	}
                	} else {//一次性
                		Time cacheEventTime0 = new Time();
                		cacheEventTime0.set(tempmd);
                		 for(int i = this.firstDay ; i <= this.lastDay ; i++){
                			 // For the start day itself, i >= eventJul always holds, so this marks
                			 // the start day whenever it is in range.
                			 if(i >= eventJul
                				&& i == Time.getJulianDay(tempmd, cacheEventTime0.gmtoff)) {                   
                                 list.put(i, 6);
                			 }
                		}
                	}
                }
            }
        } catch (Exception e) {
            // A failure here does not undo marks from earlier steps.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }
    
    /**
     * APP_EVENT
     * Marks the start day of events of type 0 or 3 that start within the loader's time range.
     * @param list
     */
    private void markTypedEvents(SparseIntArray list){
    	// Marks only the start day of each matching row; nothing repeats here.
    	Cursor cursor = null;
        try {
            // The selection keeps rows with startMillis <= StartDate < endMillis, the same
            // half-open window used for the Instances URI.
            cursor = getContext().getContentResolver().query(CalendarContract2.EventUris.APP_EVENT
            		, null
            		, "StartDate<? AND StartDate>=?"
            		, new String[]{String.valueOf(endMillis), String.valueOf(startMillis)}
            		, null
            		);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                	int type = cursor.getInt(cursor.getColumnIndex("type"));
                	// Only rows with type 0 or 3 add a mark; all other types are read and ignored.
                	if (type==0||type==3) {

                		long tempmd = cursor.getLong(cursor.getColumnIndex("StartDate"));
                		Time cacheEventTime = new Time();
                		cacheEventTime.set(tempmd);
                		// Converts the start millis to a local Julian day, using the zone offset
                		// that set() filled in from the default time zone.
                		int d = Time.getJulianDay(tempmd, cacheEventTime.gmtoff);

                       // The key is written directly, with no check against firstDay and lastDay,
                       // so the StartDate filter above is what keeps it in the window.
                       list.put(d, 6);
                	}
                }
            }
        } catch (Exception e) {
            // A failure here leaves every earlier mark in place, and buildDayMarks still returns
            // the map.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }
}
