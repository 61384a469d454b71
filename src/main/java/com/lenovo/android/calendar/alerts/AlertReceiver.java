package com.lenovo.android.calendar.alerts;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import com.lenovo.android.calendar.birthday.BirthdayUtils;

/**
 * Takes the alarm broadcasts that ReminderUtils and BirthdayUtils arm, the boot and time-change
 * broadcasts and the daily birthday refresh, and hands each to ReminderService as its action, with
 * the "id" and "reminderType" extras. A wake lock is held from here until the service has handled
 * the request (finishStartingService).
 */
public class AlertReceiver extends BroadcastReceiver {
	private static final String TAG = "AlertReceiver";
	private static final Object lock = new Object();
	private static PowerManager.WakeLock wakeLock;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = serviceAction(context, intent.getAction());
		if (action == null) {
			return;
		}
		Intent service = new Intent(action);
		service.setClass(context, ReminderService.class);
		service.putExtra("id", intent.getLongExtra("id", -1));
		if (intent.hasExtra("reminderType")) {
			service.putExtra("reminderType", intent.getStringExtra("reminderType"));
		}
		beginStartingService(context, service);
	}

	private static String serviceAction(Context context, String action) {
		if ("com.lenovo.android.calendar.ACTION_REMINDER_ALARM".equals(action)) {
			return "action.start_reminder_alarm";
		} else if ("com.lenovo.android.calendar.ACTION_CREDITCARD_ALARM".equals(action)) {
			return "action.start_creditcard_alarm";
		} else if ("com.lenovo.android.calendar.ACTION_FLY_ALARM".equals(action)) {
			return "action.start_fly_alarm";
		} else if ("com.lenovo.android.calendar.ACTION_PASTTIME_ALARM".equals(action)) {
			return "action.start_pasttime_alarm";
		} else if ("com.lenovo.android.calendar.ACTION_COUNTDOWN_ALARM".equals(action)) {
			return "action.start_countdown_alarm";
		} else if ("com.lenovo.android.calendar.ACTION_REMEMBER_ALARM".equals(action)) {
			return "action.start_remember_alarm";
		} else if ("com.lenovo.android.calendar.ACTION_BIRTHDAY_ALERT".equals(action)) {
			return "action.start_birthday_alarm";
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			return "action.boot_complete";
		} else if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
			return "action.update_all_alarm";
		} else if (BirthdayUtils.getAlertUpdateAction(context).equals(action)) {
			return action;
		}
		Log.w(TAG, "unknown action " + action);
		return null;
	}

	private static void beginStartingService(Context context, Intent service) {
		synchronized (lock) {
			if (wakeLock == null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
				wakeLock.setReferenceCounted(false);
			}
			wakeLock.acquire();
			context.startService(service);
		}
	}

	/** Called by ReminderService when it has handled the request startId. */
	public static void finishStartingService(Service service, int startId) {
		synchronized (lock) {
			if (wakeLock != null && service.stopSelfResult(startId)) {
				wakeLock.release();
			}
		}
	}
}
