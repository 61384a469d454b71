/*
 * Decides whether the calendar should be synced automatically, runs that sync on a background
 * thread, and records when it happened and what the local data looked like. startAutoSync uses the
 * syncing flag so only one run is in flight, then runs the scheduler and asks shouldAutoSync
 * before handing the CALENDAR task to the executor through syncCalendar. shouldAutoSync reads
 * timestamps and checksum baselines from Prefs. CalendarSyncListener writes those same keys when
 * the executor reports start and finish, so each run is judged against the state saved by the
 * previous one.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.ConflictResolver;
import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.SyncExecutor;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedSyncTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.executor.DefaultSyncExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType.SyncTaskType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.calendarsync.AutoSyncScheduler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.checksum.CalendarSyncHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.network.NetworkStrategy;
import com.lenovo.leos.cloud.lcp.sync.modules.network.NetworkUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkChecker;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ResultCodes;

public class CalendarAutoSync2 {
	/**
	 * Eager singleton, so every caller shares one syncing flag.
	 */
	private static CalendarAutoSync2 instance = new CalendarAutoSync2();

	/**
	 * Set when a run is accepted, and cleared when shouldAutoSync declines, when the worker
	 * throws, or in CalendarSyncListener.onFinish after a started sync.
	 */
	private boolean syncing;

	public static CalendarAutoSync2 getInstance() {
		return instance;
	}

	/**
	 * Synchronized so two concurrent callers cannot both see syncing as false and each start a
	 * thread.
	 */
	public synchronized void startAutoSync() {
		Log.d("CalendarAutoSyncTask", "===>\u5f00\u59cb\u68c0\u67e5\u662f\u5426\u80fd\u81ea\u52a8\u540c\u6b65\u65e5\u5386");
		if (syncing) {
			Log.d("CalendarAutoSyncTask", "===>\u4e0a\u6b21\u540c\u6b65\u4efb\u52a1\u8fd8\u6ca1\u6709\u7ed3\u675f\uff0c\u9000\u51fa\u81ea\u52a8\u540c\u6b65");
			return;
		} else {
			syncing = true;
		}

		Thread syncThread = new Thread() {
			@Override
			public void run() {
				try {
					// The scheduler is run before any of the gate checks, on every accepted call.
					AutoSyncScheduler.getInstance().runAutoSync();
					// When this passes, syncing stays true after run() returns; only the
					// listener's onFinish clears it, so further startAutoSync calls return at once
					// until the executor finishes.
					if (shouldAutoSync()) {

						//日程、生日/提醒同步
						syncCalendar(null, null);
						Log.d("CalendarAutoSyncTask", "===>\u5f00\u59cb\u81ea\u52a8\u540c\u6b65");
					} else {
						syncing = false;
					}

				} catch (Exception e) {
					// Any failure here, including the unsupported-task exceptions from
					// syncCalendar, clears the flag so the next call can retry.
					Log.d("CalendarAutoSyncTask", "\u81ea\u52a8\u540c\u6b65\u65e5\u5386\u51fa\u9519", e);
					syncing = false;
				}
			}
		};
		syncThread.start();
	}

	/**
	 * The auto path passes null for both arguments; a caller-supplied listener is wrapped so its
	 * onFinish is forwarded after the timestamps and checksums are saved.
	 */
	public void syncCalendar(SyncListener syncListener, ConflictResolver res)
			throws UnsupportedSyncTaskException,
			UnsupportedTaskTypeException {
		SyncExecutor syncAPI = DefaultSyncExecutor.getInstance();
		SyncTaskType taskId = SyncTaskType.CALENDAR;

		CalendarSyncListener progressListener = new CalendarSyncListener(syncListener);
		// Listener and resolver are registered for the task id before execute, so they apply to
		// this run.
		syncAPI.setListener(taskId, progressListener);
		syncAPI.setProblemResolver(taskId, res);

		syncAPI.execute(taskId);
	}

	/**
	 * The checks run in order and stop at the first failure: server switch, server interval, local
	 * change, network strategy, then the network reachability probe last.
	 */
	public boolean shouldAutoSync() {
		//服务器开关配置
		boolean isAutoServerSync = Prefs.getBoolean(
						"CALENDAR_IS_AUTO_SYNC_SERVER_CONFIG",
						true);
		// A missing preference defaults to true, so auto sync is on unless the stored switch is
		// explicitly false.
		if (!isAutoServerSync) {
			Log.d("CalendarAutoSyncTask", "\u670d\u52a1\u5668\u914d\u7f6e-\u81ea\u52a8\u540c\u6b65\u65e5\u5386\u5f00\u5173-\u5173\u95ed\uff0c \u9000\u51fa\u81ea\u52a8\u540c\u6b65");
			return false;
		}

		// 服务器配置的时间间隔
		if (!isServerIntervalElapsed()) {
			Log.d("CalendarAutoSyncTask", "---\u4e0a\u6b21\u6210\u529f\u540c\u6b65\u540e\u6ca1\u6709\u8d85\u8fc7\u670d\u52a1\u7aef\u914d\u7f6e\u7684\u65f6\u95f4\u95f4\u9694, \u9000\u51fa\u81ea\u52a8\u540c\u6b65");
			return false;
		}

		// 检测上次同步成功后本地日历是否改变
		if (!isCheckTimeExpired() && !isLocalCalendarChanged()
				&& !isReminderOrBirthdayChanged()) {
			// Reached only when the last check was at most 60 minutes ago and every checksum
			// matches its baseline; short-circuiting means no checksum is computed once the hour
			// has passed.
			Log.d("CalendarAutoSyncTask", "---\u4e0a\u6b21\u6210\u529f\u540c\u6b65\u540e\u672c\u5730\u6ca1\u6709\u4fee\u6539\uff0c\u9000\u51fa\u81ea\u52a8\u540c\u6b65---");
			return false;
		}

		// 服务器配置的网络策略
		if (!isNetworkStrategySatisfied()) {
			Log.d("CalendarAutoSyncTask", "---\u7f51\u7edc\u8fde\u63a5\u4e0d\u7b26\u5408\u670d\u52a1\u5668\u914d\u7f6e\uff0c\u9000\u51fa\u81ea\u52a8\u540c\u6b65---");
			return false;
		}

		// 判断网络是否可用
		if (!isNetworkAvailable()) {
			Log.d("CalendarAutoSyncTask", "---\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u9000\u51fa\u81ea\u52a8\u540c\u6b65---");
			return false;
		}
		return true;
	}

	/**
	 * A thrown exception counts as unreachable, so the sync is skipped.
	 */
	private boolean isNetworkAvailable() {
		boolean ret = false;
		try {
			ret = NetworkChecker.isServerReachable();
		} catch (Exception e) {
			Log.d("CalendarAutoSyncTask", "\u83b7\u53d6\u7f51\u7edc\u72b6\u6001\u65f6\u51fa\u9519\uff0c\u9000\u51fa\u81ea\u52a8\u540c\u6b65", e);
		}
		return ret;
	}

	private boolean isServerIntervalElapsed() {
		int internalConfig = Prefs.getInt(
				"CALENDAR_AUTO_SYNC_INTERNAL_SERVER_CONFIG",
				0);
		Log.d("CalendarAutoSyncTask", "\u5f53\u524d\u670d\u52a1\u5668\u914d\u7f6e\u7684\u65f6\u95f4\u95f4\u9694\u662f:"
				+ internalConfig + "\u5206\u949f");
		long current = System.currentTimeMillis();
		long lastSyncTime = Prefs.getLong(
				"SDK_CALENDAR_LAST_SYNC_TIME", 0L);
		// Minutes since the last finished sync, truncated. Example: config 30 with the last sync
		// 45 minutes ago gives 45 > 30, so the check passes; exactly 30 fails because the test is
		// strict.
		int intenal = (int) ((current - lastSyncTime) / 1000 / 60);// 转成分钟
		Log.d("CalendarAutoSyncTask", "\u8ddd\u79bb\u4e0a\u6b21\u6210\u529f\u540c\u6b65" + intenal
				+ "\u5206\u949f");
		return intenal > internalConfig ? true : false;
	}

	private boolean isCheckTimeExpired() {
		long current = System.currentTimeMillis();

		long lastCheckTime = Prefs.getLong(
				"SDK_CALENDAR_LAST_CHECK_TIEM_KEY", 0L);
		int intenal = (int) ((current - lastCheckTime) / 1000 / 60);
		Log.d("CalendarAutoSyncTask", "\u8ddd\u79bb\u4e0a\u6b21\u540c\u6b65" + intenal + "\u5206\u949f");
		// Fixed 60-minute window. onStart writes this key, so 60 elapsed minutes gives false and
		// 61 gives true.
		return intenal > 60 ? true : false;
	}

	private boolean isLocalCalendarChanged() {
		String currentchecksum = calculateCalendarChecksum();
		String lastSyncLocalChecksum =  Prefs.getString(
				"SDK_CALENDAR_LAST_LOCAL_CHECKSUM", "");
		Log.d("CalendarAutoSyncTask", "\u672c\u5730\u65e5\u7a0bchecksum=" + currentchecksum
				+ ", \u4e0a\u6b21\u540c\u6b65\u6210\u529f\u540e\u672c\u5730\u65e5\u7a0bchecksum=" + lastSyncLocalChecksum);

		// A failed computation yields "", which equals a never-saved baseline, so in that case the
		// calendar counts as unchanged.
		return !currentchecksum.equals(lastSyncLocalChecksum);
	}

	private String calculateCalendarChecksum() {
		String checksum = "";
		try {
			checksum = CalendarSyncHelper
					.computeChecksum(50);
		} catch (Exception e) {
			Log.d("CalendarAutoSyncTask", "\u8ba1\u7b97\u672c\u5730\u65e5\u7a0bchecksum\u51fa\u9519", e);
		}

		return checksum;
	}
	
	/**
	 * The reminder checksum comes from encodeBirthdayRecords; failures return "".
	 */
	private String calculateReminderChecksum() {
		String checksum = "";
		try {
			checksum = BirthdayUtils.encodeBirthdayRecords();
		} catch (Exception e) {
			Log.d("CalendarAutoSyncTask", "\u8ba1\u7b97\u672c\u5730\u63d0\u9192checksum\u51fa\u9519", e);
		}

		return checksum;
	}
	
	/**
	 * The birthday checksum comes from encodeBirthdayInfos; failures return "".
	 */
	private String calculateBirthdayChecksum() {
		String checksum = "";
		try {
			checksum = BirthdayUtils.encodeBirthdayInfos();
		} catch (Exception e) {
			Log.d("CalendarAutoSyncTask", "\u8ba1\u7b97\u672c\u5730\u751f\u65e5checksum\u51fa\u9519", e);
		}

		return checksum;
	}
	
	private boolean isReminderOrBirthdayChanged() {
		String reminderCrc = calculateReminderChecksum();
		String lastSyncReminderCrc =  Prefs.getString(
				"SDK_LEREMINDER_LAST_LOCAL_CHECKSUM", "");
		Log.d("CalendarAutoSyncTask", "\u672c\u5730\u63d0\u9192checksum=" + reminderCrc
				+ ", \u4e0a\u6b21\u540c\u6b65\u6210\u529f\u540e\u672c\u5730\u63d0\u9192checksum=" + lastSyncReminderCrc);
		
		// Returns early, so the birthday checksum is computed only when the reminders match.
		if (!reminderCrc.equals(lastSyncReminderCrc)) {
			return true;
		}

		String birthCrc = calculateBirthdayChecksum();
		String lastSyncBirthCrc =  Prefs.getString(
				"SDK_BIRTHDAY_LAST_LOCAL_CHECKSUM", "");
		Log.d("CalendarAutoSyncTask", "\u672c\u5730\u751f\u65e5checksum=" + birthCrc
				+ ", \u4e0a\u6b21\u540c\u6b65\u6210\u529f\u540e\u672c\u5730\u751f\u65e5checksum=" + lastSyncBirthCrc);
		
		return !birthCrc.equals(lastSyncBirthCrc);
	}	

	/**
	 * 服务器配置的网络策略
	 * 
	 * @return true 当前网络符合要求，false不符合要求
	 */
	private boolean isNetworkStrategySatisfied() {
		// A missing value defaults to 0. fromValue may yield null, which the log guards and which
		// is passed to isStrategyAllowed unchanged.
		Integer networkStrategyInt = Prefs.getInt(
				"CALENDAR_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",
				0);
		NetworkStrategy networkStrategy = NetworkStrategy
				.fromValue(networkStrategyInt);
		Log.d("CalendarAutoSyncTask", "\u5f53\u524d\u670d\u52a1\u5668\u914d\u7f6e\u7684\u7f51\u7edc\u7b56\u7565\u662f:"
				+ (networkStrategy != null ? networkStrategy.toString() : ""));

		return NetworkUtils
				.isStrategyAllowed(ContextUtil.getContext(), networkStrategy);
	}

	/**
	 * Non-static inner class, so it can clear the outer syncing flag and reuse the outer checksum
	 * helpers.
	 */
	class CalendarSyncListener implements SyncListener {
		private SyncListener bizListener;//具体业务上的listener
		private long startTime;

		public CalendarSyncListener(SyncListener bizListener) {
			this.bizListener = bizListener;
		}

		@Override
		public void onStart(Bundle bundle) {
			// Writing the check time at start restarts the 60-minute window even if the sync later
			// fails.
			startTime = System.currentTimeMillis();
			
			//先记录检查时间，确保至少要间隔60分钟之后才会重新检查
			Prefs.putLong(
					"SDK_CALENDAR_LAST_CHECK_TIEM_KEY",
					startTime);
		}

		@Override
		public void onProgress(long currentNumber, long total, Bundle bundle) {
		}

		@Override
		public void onSubProgress(long currentPercent, long total, Bundle bundle) {
		}

		/**
		 * The sync time is stored before the result is examined, so a failed sync also restarts
		 * the server interval. The finally block makes sure the business listener is told and
		 * syncing is cleared even if handleResult throws.
		 */
		@Override
		public void onFinish(Bundle bundle) {
			try {
				//记录最近一次完成自动同步日历的时间
				Prefs.putLong(
						"SDK_CALENDAR_LAST_SYNC_TIME",
						System.currentTimeMillis());
				handleResult(bundle);
			} catch (Exception e) {
				Log.d("CalendarAutoSyncTask", "\u672a\u77e5\u9519\u8bef", e);
			} finally {
				if (bizListener != null)
					bizListener.onFinish(bundle);
				syncing = false;
			}
		}

		private void handleResult(Bundle bundle) {
			// Bundle.getInt returns 0 when the key is absent.
			int result = bundle.getInt("result");
			if (ResultCodes.isSuccess(result)) {// 任务执行成功
				Log.d("CalendarAutoSyncTask", "===>\u81ea\u52a8\u540c\u6b65\u65e5\u5386\u6210\u529f\uff0c\u4fdd\u5b58\u72b6\u6001");
				saveChecksums(bundle);
			} else {
				Log.d("CalendarAutoSyncTask", "===>\u81ea\u52a8\u540c\u6b65\u65e5\u5386\u5931\u8d25\uff0c\u539f\u56e0:" + result);
			}
			Log.d("CalendarAutoSyncTask",
					"\u540c\u6b65\u65e5\u5386\u4efb\u52a1\u5171\u8017\u65f6"
							+ (System.currentTimeMillis() - startTime)
							+ "\u6beb\u79d2");
		}

		/**
		 * Checksums are recomputed after the sync, so the baselines include whatever the sync
		 * wrote locally. The calendar baseline is saved whatever the reminder result.
		 */
		private void saveChecksums(Bundle bundle) {
			String calendarChecksum = calculateCalendarChecksum();
			Prefs.putString("SDK_CALENDAR_LAST_LOCAL_CHECKSUM",
					calendarChecksum);
			Log.d("CalendarAutoSyncTask", "\u5f53\u524d\u65e5\u7a0bchecksum=" + calendarChecksum
					+ "\uff0c \u5df2\u4fdd\u5b58\u6210\u529f");
			
			Object object = bundle.get("calendarSupportTaskResult");
			// With no reminder result, the reminder and birthday baselines keep their earlier
			// values.
			if (object == null) {
				// 服务端未返回提醒的结果
				return;
			}
			
			try {
				// A value that is not an Integer throws here and is caught below, leaving both
				// baselines untouched.
				int resultCode = (Integer) object;
				if (ResultCodes.isSuccess(resultCode)) {
					// 同步提醒成功
					String reminderChecksum = calculateReminderChecksum();
					Prefs.putString("SDK_LEREMINDER_LAST_LOCAL_CHECKSUM",
							reminderChecksum);
					Log.d("CalendarAutoSyncTask", "\u5f53\u524d\u63d0\u9192checksum="
							+ reminderChecksum + "\uff0c \u5df2\u4fdd\u5b58\u6210\u529f");

					String birthChecksum = calculateBirthdayChecksum();
					Prefs.putString("SDK_BIRTHDAY_LAST_LOCAL_CHECKSUM",
							birthChecksum);
					Log.d("CalendarAutoSyncTask", "\u5f53\u524d\u751f\u65e5checksum="
							+ birthChecksum + "\uff0c \u5df2\u4fdd\u5b58\u6210\u529f");
				} else {
					// Clearing both baselines makes the next comparison report a change whenever
					// the freshly computed checksum is non-empty.
					Prefs.putString(
							"SDK_LEREMINDER_LAST_LOCAL_CHECKSUM", "");
					Prefs.putString(
							"SDK_BIRTHDAY_LAST_LOCAL_CHECKSUM", "");
				}
			} catch (Exception e) {
				Log.d("CalendarAutoSyncTask", "\u670d\u52a1\u7aef\u8fd4\u56de\u9519\u8bef\u7684resultCode", e);
			}
			
		}
	}
}
