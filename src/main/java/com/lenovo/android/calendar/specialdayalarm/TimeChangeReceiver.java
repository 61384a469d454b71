/*
 * Re-registers all special-day alarms on every broadcast it receives, without checking the action,
 * so alarm times are recomputed after the clock changes.
 */
package com.lenovo.android.calendar.specialdayalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TimeChangeReceiver extends BroadcastReceiver {
	
	private String tag = "TimeChangeReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e(SpecialDayAlarmManager.logTag, "time is change,so reset alarm");
		SpecialDayAlarmManager.registerAlarms(context);
	}

}
