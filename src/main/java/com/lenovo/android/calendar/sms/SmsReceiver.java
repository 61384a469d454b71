package com.lenovo.android.calendar.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.lenovo.android.calendar.extensions.PreferenceUtil;

/**
 * Turns each broadcast action into an "extra_action" code for SmsService and starts the service
 * under a shared partial wake lock, which the service releases when it stops.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * Guards wakeLock. Both are static because a new receiver instance handles each broadcast.
     */
    final static Object lock = new Object();

    static PowerManager.WakeLock wakeLock;

    /**
     * Starts SmsService with the command matching the received action.
     *
     * @see {@link SmsService#onStartCommand(Intent, int, int)}
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    	String action = intent.getAction();
        Log.d("SmsReceiver", "action: " + action);
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
        	Log.d("SmsReceiver", "boot completed, start service in 5 mins");
        	
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent sender = new Intent("com.lenovo.android.calendar.action.START_SERVICE");
            // FLAG_ONE_SHOT lets the delayed START_SERVICE broadcast fire only once per boot.
            PendingIntent operation = PendingIntent.getBroadcast(context, 0, sender, PendingIntent.FLAG_ONE_SHOT);
            long now = System.currentTimeMillis();
            // 300000 ms = 5 minutes after boot.
            long trigger = now + 300000L; 
			PreferenceUtil.setAlarm(mgr, AlarmManager.RTC, trigger, operation);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)
                || "com.lenovo.android.calendar.action.START_SERVICE".equals(action)) {
        	Intent startIntent = new Intent(context, SmsService.class);
            // A request with readFromNet only reloads holidays (code 4). The CMCC alarm is not
            // rescheduled.
            boolean readFromNet = intent.getBooleanExtra("readFromNet", false);
            if (readFromNet) {
            	Log.d("SmsReceiver", "start service from calendar application");
            	startIntent.putExtra("extra_action", 4); 
            } else {
            	Log.d("SmsReceiver", "ACTION_USER_PRESENT or START_SERVICE_ACTION received, set alarm and start service");
	            // set next CMCC alarm
	            scheduleCmccAlarm(context);           
	            // start the service now
	            startIntent.putExtra("extra_action", 9);
            }
            startServiceWithWakeLock(context, startIntent);
        } else if ("com.lenovo.android.calendar.action.SCHEDULED_START_SERVICE".equals(action)) {
            // this action is triggered to reduce CMCC countdown time and start
            // the service
        	Log.d("SmsReceiver", "SCHEDLUED_START_SERVICE_ACTION received, set alarm, start service and reduce cmcc countdown time");
            // first, set next alarm regardless of whether service would run
        	scheduleCmccAlarm(context);           
        	
            // second, ask the service to update countdown time and
            // start the service now 
            Intent startIntent = new Intent(context, SmsService.class);
            startIntent.putExtra("extra_action", 9);
            // Only this scheduled path asks the service to reduce the countdown, so an unlock or
            // START_SERVICE never shortens it.
            startIntent.putExtra("extra_update_cmcc_countdown", true);
            startServiceWithWakeLock(context, startIntent);
        } else if (action.equals("com.lenovo.deskclock.REQUEST_HOLIDAY_DATA")) {
			Log.i("SmsReceiver", "rece REQUEST_HOLIDAY_DATA from desk clock");

            // received holiday data request from desk clock, call service to get the data.
            Intent serviceIntent = new Intent(context, SmsService.class);
            serviceIntent.putExtra("extra_action", 4);
            serviceIntent.putExtra("extra_request_from_desk_clock", true); // put the flag to identify the data request is from desk clock.

            startServiceWithWakeLock(context, serviceIntent);
        } else if (action.equals("com.lenovo.android.calendar.action.ACTION_READ_SMS_AUTHORITY_ON")) {
            Log.d("SmsReceiver", "devx ACTION_READ_SMS_AUTHORITY_ON, parser all sms");
            Intent serviceIntent = new Intent(context, SmsService.class);
            serviceIntent.putExtra("extra_action", 0);
            startServiceWithWakeLock(context, serviceIntent);
        } else if (action.equals("com.lenovo.android.calendar.action.ACTION_AUTO_SYNC_BIRTHDAY_ON")) {
            Log.d("SmsReceiver", "devz ACTION_AUTO_SYNC_BIRTHDAY_ON, parser all contacts birthday");
            // received request to parse all contacts birthday, call service to import them.
            Intent serviceIntent = new Intent(context, SmsService.class);
            serviceIntent.putExtra("extra_action", 3);
            startServiceWithWakeLock(context, serviceIntent);
        } else if (action.equals("com.lenovo.android.calendar.action.ACTION_UPDATE_BIRTHDAY_REMIND_TIME")) {
            Log.d("SmsReceiver", "devz ACTION_UPDATE_BIRTHDAY_REMIND_TIME, update all contacts birthday remind time");
            // received request to update all imported birthday times, call service to update them.
            Intent serviceIntent = new Intent(context, SmsService.class);
            serviceIntent.putExtra("extra_action", 8);
            startServiceWithWakeLock(context, serviceIntent);
        } else {
        	// error
        	Log.e("SmsReceiver", "wrong action received ");
        }
    }

    /**
	    * Start the SMS service with a wakelock held to ensure it has a chance to run. The service must
	    * call {@link #stopServiceAndReleaseLock(Service, int)} or else the lock won't be released.
     * @param context The context
     * @param startIntent The intent that starts the service
     */ 
    public static void startServiceWithWakeLock(Context context, Intent startIntent) {
        synchronized (lock) {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "StartingSmsService");
                // Not reference counted, so one release frees the lock however many starts
                // acquired it.
                wakeLock.setReferenceCounted(false);
            }
            // Acquired with no timeout. It stays held until stopServiceAndReleaseLock sees the
            // service stop.
            wakeLock.acquire();
            context.startService(startIntent);
        }
    }

    /**
     * @param service The service that's stopping
     * @param startId The ID of the intent for this service invocation
     */
    public static void stopServiceAndReleaseLock(Service service, int startId) {
        synchronized (lock) {
            // With no wake lock in this process, the service is not stopped here either.
            if (wakeLock != null) {
                // stopSelfResult is true only for the most recent start ID. The lock stays held
                // while newer commands are still queued.
                boolean stopping = service.stopSelfResult(startId);
                // only release the lock if we actually stopped the service
                if (stopping) {
                    wakeLock.release();
                }
            }
        }
    }

    public static void scheduleCmccAlarm(Context context) {
        Intent sender = new Intent("com.lenovo.android.calendar.action.SCHEDULED_START_SERVICE");
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this action, so only one
        // countdown alarm exists.
        final PendingIntent operation = PendingIntent.getBroadcast(context, 0, sender,
                PendingIntent.FLAG_CANCEL_CURRENT);
        final AlarmManager mgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // if there's existing alarm, cancel it
        mgr.cancel(operation);
        // set next alarm for countdown time, 12 hours from now
        final long now = System.currentTimeMillis();
        // 43200000 ms = 12 hours. Must equal the amount SmsService.updateCmccCountdown subtracts
        // per tick.
        long trigger = now + 43200000L;
        PreferenceUtil.setAlarm(mgr, AlarmManager.RTC, 
                        trigger, operation);
    }
}
