/*
 * Base for settings sync tasks that split their work into numbered steps: subclasses map a
 * fraction within the current step to overall progress in onProgress and record start and elapsed
 * times.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.api.SettingsAccessor;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.impl.SystemSettingsAccessor;

public abstract class SyncStepTask extends AbstractSyncTask{
	protected long startTime;
	protected long elapsedTime;
	
	
	protected int step2;
	// Finishes the current step at full progress before switching to the next one
	protected void setStep2(int progressStatus){
		onProgress(1f);
		this.step2 = progressStatus;
		// Reporting 0 right after the switch announces the start of the new step's band.
		onProgress(0f);
	}
	
	protected SettingsAccessor dataHelper = new SystemSettingsAccessor();

	public SyncStepTask(SyncDataType taskId) {
		super(taskId);
	}
	protected abstract void onProgress(float progress);
	
}
