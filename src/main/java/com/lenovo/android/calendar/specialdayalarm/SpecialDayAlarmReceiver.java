/*
 * Receives the daily alarm and shows the notification for the type named in its type extra. A null
 * intent gives an empty type, and nothing is shown when no builder is created for that type.
 */
package com.lenovo.android.calendar.specialdayalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.android.calendar.specialdayalarm.alarm.AlarmBuilder;

public class SpecialDayAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = "";
		if (intent != null) {
			type = intent.getStringExtra("type");
		}
		AlarmBuilder builder = AlarmBuilder.createBuilder(type);
		Log.e(SpecialDayAlarmManager.logTag, builder + "");
		if (builder != null) {
			Log.e(SpecialDayAlarmManager.logTag + "_" + builder.getTag(),
					"show notification from today");
			AlarmBuilder.sendNotification(context, builder);
		}
	}

}
