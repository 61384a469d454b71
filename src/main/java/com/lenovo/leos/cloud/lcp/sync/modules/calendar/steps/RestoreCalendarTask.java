/*
 * Restores the calendar from the server using the same step template as CalendarSyncTask.
 * initAccount loads local calendar accounts. syncCalendar and syncSubEvents each fetch a checksum,
 * request the revert data and apply it through a sub-task step. The calendar stage copies its
 * counts into the task, while the sub-event stage keeps only its result code.
 * RestoreProgressListener maps the sub-states 2001, 2002 and 2006 to 2008 onto 0 to 100 within the
 * current stage.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.EventListResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.EventListResponse2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.subtask.progress.BaseStepTask;
import com.lenovo.leos.cloud.lcp.sync.modules.subtask.calendar.EventSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.SyncResult;

import java.io.IOException;

/**
 * @ClassName: RestoreCalendarTask
 * @Description: 日历还原
 * 
 */
public class RestoreCalendarTask extends CalendarSyncTask
{
	private Context context5;

	public RestoreCalendarTask(SyncDataType taskId)
	{
		super(taskId);
		// Taken from ContextUtil rather than passed in; the assert checks that it is set.
		context5 = ContextUtil.getContext();
		assert (context5 != null);
	}

	@Override
	protected void initAccount() throws SyncException2
	{
		setState(1002);
		CalendarManager.loadCalendars();
	}

	@Override
	protected void syncCalendar() throws ServerException, CancelException, IOException, SyncException
	{
		setState(1003);
		RestoreProgressListener eventTaskListener = new RestoreProgressListener(this);
		// Fully qualified because this sub-task class shares its simple name with the base class
		// in this package.
		com.lenovo.leos.cloud.lcp.sync.modules.subtask.calendar.CalendarSyncTask step = new com.lenovo.leos.cloud.lcp.sync.modules.subtask.calendar.CalendarSyncTask(
				this, username, eventTaskListener);
		// Exceptions are printed and passed on to the caller.
		try
		{
			SyncDiffResponse response = step.fetchChecksum();
			// A null checksum reply ends the stage with result 0. A null revert reply gives 1 if
			// the task was cancelled and 0 otherwise.
			if (response != null)
			{
				EventListResponse RestoreResponse = step.requestRevert(response);
				if (RestoreResponse != null)
				{
					SyncResult r = step.handleRevertResponse(RestoreResponse);
					addCount = r.addCount;
					deleteCount = r.deleteCount;
					updateCount = r.updateCount;
					result = r.resultCode;
				} else
					result = isCancelled() ? 1 : 0;
			} else
				result = 0;
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			// The catch-all rethrow keeps the declared exception types, and doWork's finally block
			// still saves mappings.
			throw e1;
		}
	}

	@Override
	protected void syncSubEvents() throws ServerException, CancelException, IOException, SyncException
	{
		setState(1004);
		RestoreProgressListener subEventTaskListener = new RestoreProgressListener(this);
		EventSyncTask step = new EventSyncTask(this, username, subEventTaskListener);
		try
		{
			SyncDiffResponse response = step.fetchChecksum();
			if (response != null)
			{
				EventListResponse2 RestoreResponse = step.requestRevert(response);
				if (RestoreResponse != null)
				{
					SyncResult r = step.handleRevertResponse(RestoreResponse);
					// Sub-event counts are not copied, so the reported change number reflects only
					// the calendar stage.
					result = r.resultCode;
				} else
					result = isCancelled() ? 1 : 0;
			} else
				result = 0;
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			throw e1;
		}
	}

	@Override
	protected Bundle loadTaskParams() throws ServerException, CancelException, IOException, SyncException
	{
		setState(1001);
		LogUtil2.logMessage("暂不提供单独恢复生日代办任务");
		// Null makes buildProgressBundle skip the extra entries.
		return null;
	}

	class RestoreProgressListener extends BaseStepTask
	{

		public RestoreProgressListener(ProgressListener2 stepProgressListener)
		{
			super(stepProgressListener);
		}

		@Override
		public boolean onProgress(int cur, int total, Bundle resultBundle)
		{
			float progress = 0.0f;
			if (total > 0)
			{
				progress = (float) cur / (float) total;
			}
			// For example, step 2007 with cur 3 and total 4 gives 50 + (int)(40 × 0.75) = 80.
			// Steps 2003 to 2005 and any others report nothing.
			switch (getStep())
			{
			case 2001:
				reportProgress((int) (10.0f * progress));
				break;
			case 2002:
				reportProgress(10 + (int) (25.0f * progress));
				break;
			case 2006:
				reportProgress(35 + (int) (15.0f * progress));
				break;
			case 2007:
				reportProgress(50 + (int) (40.0f * progress));
				break;
			case 2008:
				reportProgress(90 + (int) (10.0f * progress));
				break;
			}
			return false;
		}

	}

	@Override
	protected String getDefaultTrackType()
	{
		return "V1_CALENDAR_RESTORE_DEFAULT_FINISH";
	}

}
