/*
 * Holds the process-wide switch for automatic calendar sync and starts a calendar sync through the
 * default sync executor. SignalChangedReceiver reads the switch first and exits early when it is
 * false. The last sync time is read from preferences.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.sync.SyncExecutor;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedSyncTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.executor.DefaultSyncExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType.SyncTaskType;

public class CalendarAutoSync {
	/**
	 * Starts false, so automatic sync stays off until setEnabled(true) is called.
	 */
	static boolean enabled = false;

	/**
	 * 设置总开关
	 * @param enabled 开关状态
	 */
	public static void setEnabled(boolean enabled) {
		CalendarAutoSync.enabled = enabled;
	}

	/**
	 * 获得最后自动同步日历时间
	 * @return 时间（long:从1970年开始）
	 */
	public static long getLastSyncTime() {
		// Returns 0 when the preference has never been written.
		return Prefs.getLong("LAST_CALENDAR_SYNC_TIME", 0L);
	}
	
	public static void syncCalendar(SyncListener listener)
			throws UnsupportedSyncTaskException, UnsupportedTaskTypeException {

		SyncExecutor syncAPI = DefaultSyncExecutor.getInstance();
		SyncTaskType taskId = SyncTaskType.CALENDAR;
		// The listener is registered under the CALENDAR task id first, so it is in place when
		// execute starts that task.
		syncAPI.setListener(taskId, listener);
		syncAPI.execute(taskId);
	}

}
