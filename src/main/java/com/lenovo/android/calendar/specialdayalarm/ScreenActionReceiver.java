/*
 * Listens for screen on and off broadcasts while registered at runtime. On screen-on it re-sends
 * the notification of every special-day type whose builder reports it as shown, so the
 * notification appears again when the screen turns on. Screen-off is only logged. Registration and
 * removal go through the two helpers, which share the registered flag.
 */
package com.lenovo.android.calendar.specialdayalarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lenovo.android.calendar.specialdayalarm.alarm.AlarmBuilder;

public class ScreenActionReceiver extends BroadcastReceiver {

	/**
	 * This guard belongs to each instance. Registering twice, or unregistering a receiver that is
	 * not registered, would fail, so each helper acts only from the opposite state.
	 */
	private boolean registered = false;
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		 if(action.equals("android.intent.action.SCREEN_ON")){
                 Log.e(SpecialDayAlarmManager.logTag, "screen on...");
        	 for(int i=0; i<SpecialDayAlarmManager.types.length; i++){
        		 AlarmBuilder builder = AlarmBuilder.createBuilder(SpecialDayAlarmManager.types[i]);
        		            if(builder != null && builder.isNotifyShown(context)){
        		            	AlarmBuilder.sendNotification(context, builder);
        		        	}
        	 }
        
         }else if(action.equals("android.intent.action.SCREEN_OFF")){
        	 Log.e(SpecialDayAlarmManager.logTag, "screen off...");
         }
		
	}
	
    public void registerScreenReceiver(Context mContext) {
        if(!registered) {
        	registered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            mContext.registerReceiver(this, filter);
            Log.e(SpecialDayAlarmManager.logTag, "registerReceiver screen broadcast...");
        }
    }

    public void unregisterScreenReceiver(Context mContext) {
        if(registered) {
        	registered = false;
            mContext.unregisterReceiver(this);
            Log.e(SpecialDayAlarmManager.logTag, "unregisterReceiver screen broadcast...");
        }
    }



}
