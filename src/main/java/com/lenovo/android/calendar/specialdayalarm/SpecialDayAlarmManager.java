/*
 * Schedules one daily repeating alarm per special-day type, at the time each type's builder
 * computes, and cancels those alarms again. Both methods build the PendingIntent with the type's
 * index in types as the request code, plus its name. Cancelling finds an alarm only when these
 * match, so reordering types leaves older alarms in place.
 */
package com.lenovo.android.calendar.specialdayalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.lenovo.android.calendar.specialdayalarm.alarm.AlarmBuilder;

public class SpecialDayAlarmManager {

	public static String logTag = "SpecailDayAlarmManager";
	public static int maxReminders = 20;

	public static String holidayType = "type_hoilday";
	public static String workType = "type_work";

	public static String[] types = new String[] { holidayType, workType };

	/** Hour of the evening reminder that tomorrow is a holiday or a working day. */
	public static int remindHour = 20;

	
	/**
	 * Cancels first so a new time replaces the old one. RTC alarms do not wake the device; they
	 * fire when it next wakes.
	 */
	public static void registerAlarms(Context context) {
		cancelAlarms(context);
		Log.e(logTag, "registerAlarm ---->");
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < types.length; i++) {
			AlarmBuilder builder = AlarmBuilder.createBuilder(types[i]);
			if(builder!=null){
				long time = builder.getAlarmTime(context);
				PendingIntent pi = builder.createPendingIntent(context, i,
						types[i]);
				am.setRepeating(AlarmManager.RTC, time,
						AlarmManager.INTERVAL_DAY, pi);
			}
		}
	}

	public static void cancelAlarms(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		for (int i = 0; i < types.length; i++) {
			AlarmBuilder builder = AlarmBuilder.createBuilder(types[i]);
			if(builder!=null){
			    PendingIntent pi = builder.createPendingIntent(context, i, types[i]);
			    am.cancel(pi);	
			}		
		}
	}

}
