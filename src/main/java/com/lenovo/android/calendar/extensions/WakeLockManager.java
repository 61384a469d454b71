/*
 * Keeps at most one wake lock in a static field, so any caller can release a lock that another
 * caller acquired. Acquiring does nothing while a lock is held; releasing frees it and clears the
 * field so the next acquire creates a new one.
 */
package com.lenovo.android.calendar.extensions;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

/**
 * Holds a single screen wake lock that turns the screen on when acquired.
 */
public class WakeLockManager {

	private static PowerManager.WakeLock lock = null;

	public static void acquireWakeLock(final Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			if (pm != null) {
				Log.e("jdoe", "jdoe ACQUIRE_CAUSES_WAKEUP");
				// ON_AFTER_RELEASE keeps the screen on briefly after the lock is released.
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "LenovoCalendarWakeLockTag");
				// Not reference counted, so a single release frees the lock.
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire();
			}
		}
	}

	private static PowerManager.WakeLock wakeLock = null;

	public static void releaseWakeLock() {
		if (wakeLock != null) {
			Log.e("jdoe", "jdoe release wake lock");
			wakeLock.release();
			wakeLock = null;
		}
	}
}
