/*
 * Builds the calendar sync tasks for the event, reminder and birthday modules, but only on API
 * level 14 (Ice Cream Sandwich) or later. On older devices each create method returns null, so
 * callers must check for null before running a task. The SDK check is done once in the constructor
 * and reused by every create method.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar;

import android.content.Context;
import android.os.Build;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.BackupCalendarTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.CalendarSyncTask2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.RestoreCalendarTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType.SyncDataCategory;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType.SyncDataKind;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType.SyncTaskType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;

public class SyncModuleFactory {
    private Context context;
    private boolean sdkSupported;

    public SyncModuleFactory() {
        context = ContextUtil.getContext();
        // The assert runs only when assertions are enabled, so otherwise a null context is not
        // rejected here.
        assert context != null;
        sdkSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public AbstractSyncTask createEventModule() {
        return sdkSupported ? new BackupCalendarTask(SyncDataCategory.CALENDAR) : null;
    }

    public AbstractSyncTask createReminderModule() {
        return sdkSupported ? new RestoreCalendarTask(SyncDataKind.CALENDAR) : null;
    }

    public AbstractSyncTask createBirthdayModule() {
    	return sdkSupported ? new CalendarSyncTask2(SyncTaskType.CALENDAR) : null;
    }
}
