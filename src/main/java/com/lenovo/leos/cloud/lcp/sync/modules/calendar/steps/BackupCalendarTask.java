/*
 * Backs up the phone's calendar through the step template in CalendarSyncTask. initAccount loads
 * the local calendar accounts. syncCalendar and then syncSubEvents each run a checksum request, a
 * backup request and result processing through their step objects. Each stage sets an outer state
 * first, which moves progress to the start of its band. BackupProgressListener maps the step's own
 * sub-states 2001 to 2005 onto 0 to 100 within that stage.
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
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.LegacyOpResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.OpResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.backup.CalendarBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.backup.PartEventBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.subtask.progress.BaseStepTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.SyncResult;

import java.io.IOException;

/**
 * @ClassName: BackupCalendarTask
 * @Description: 日历备份
 * 
 */
public class BackupCalendarTask extends CalendarSyncTask
{

	/**
	 * Filled at field initialisation, before the constructor body's assert runs.
	 */
	private Context context4 = ContextUtil.getContext();

	public BackupCalendarTask(SyncDataType taskId)
	{
		super(taskId);
		assert (context4 != null);
	}

	@Override
	protected void initAccount() throws SyncException2
	{
		// State 1002 covers the 20 to 45 percent band in CalendarSyncTask.onProgress.
		setState(1002);
		CalendarManager.loadCalendars();
	}

	@Override
	protected void syncCalendar() throws ServerException, CancelException, IOException, SyncException
	{
		setState(1003);
		BackupProgressListener eventTaskListener = new BackupProgressListener(this);
		CalendarBackupStep step = new CalendarBackupStep(this, username, eventTaskListener);
		// Exceptions are printed and passed on to the caller.
		try
		{
			SyncDiffResponse response = step.requestChecksum();
			// A null checksum reply means there is nothing to back up, so the stage ends with
			// result 0.
			if (response != null)
			{
				OpResponse backupResponse = step.requestBackup(response);
				// A null backup reply is read as cancelled (result 1) if the task was cancelled,
				// and as a quiet no-op (result 0) otherwise.
				if (backupResponse != null)
				{
					SyncResult r = step.processBackupResult(backupResponse);
					// The counts are copied into the task so buildProgressBundle and
					// getChangeNumber report them.
					addCount = r.addCount;
					deleteCount = r.deleteCount;
					updateCount = r.updateCount;
					result = r.resultCode;
				} else
					result = isCancelled() ? 1 : 0;
			} else
				result = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Java's precise rethrow lets this catch-all rethrow under the method's declared
			// exception types. doWork's finally block still saves mappings.
			throw e;
		}
	}

	@Override
	protected void syncSubEvents() throws ServerException, CancelException, IOException, SyncException
	{
		setState(1004);
		BackupProgressListener subEventTaskListener = new BackupProgressListener(this);
		PartEventBackupStep step = new PartEventBackupStep(this, username, subEventTaskListener);
		try
		{
			SyncDiffResponse response = step.requestChecksum();
			if (response != null)
			{
				LegacyOpResponse backupResponse = step.requestPartBackup(response);
				if (backupResponse != null)
				{
					SyncResult r = step.processPartBackupResult(backupResponse);
					// Only the result code is taken from the sub-event stage. The counts from
					// syncCalendar are left unchanged.
					result = r.resultCode;
				} else
					result = isCancelled() ? 1 : 0;
			} else
				result = 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	@Override
	protected Bundle loadTaskParams() throws ServerException, CancelException, IOException, SyncException
	{
		setState(1001);
		LogUtil2.logMessage("暂不提供单独备份生日代办任务");
		// Returning null means doWork's buildProgressBundle adds no extra bundle entries.
		return null;
	}

	class BackupProgressListener extends BaseStepTask
	{

		public BackupProgressListener(ProgressListener2 stepProgressListener)
		{
			super(stepProgressListener);
		}

		@Override
		public boolean onProgress(int cur, int total, Bundle resultBundle)
		{
			float progress = 0.0f;
			// A zero or negative total leaves progress at 0, so no division by zero occurs.
			if (total > 0)
			{
				progress = (float) cur / (float) total;
			}
			// Each sub-state has its own slice of 0 to 100. For example, step 2002 with cur 2 and
			// total 4 gives 10 + (int)(25 × 0.5) = 22. Sub-states not listed report nothing, and
			// the method always returns false.
			switch (getStep())
			{
			case 2001:
				this.reportProgress((int) (10.0f * progress));
				break;
			case 2002:
				this.reportProgress(10 + (int) (25.0f * progress));
				break;
			case 2003:
				this.reportProgress(35 + (int) (15.0f * progress));
				break;
			case 2004:
				this.reportProgress(50 + (int) (40.0f * progress));
				break;
			case 2005:
				this.reportProgress(90 + (int) (10.0f * progress));
				break;
			}
			return false;
		}
	}

	@Override
	protected String getDefaultTrackType()
	{
		return "V1_CALENDAR_BACKUP_DEFAULT_FINISH";
	}

}
