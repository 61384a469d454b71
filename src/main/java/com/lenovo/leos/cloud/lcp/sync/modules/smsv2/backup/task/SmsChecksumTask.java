/*
 * Base for SMS tasks that compare local conversations with the server through a checksum request
 * before doing their main work. doWork starts the progress notifier, creates the time tracker and
 * calls the subclass's performWork, which uses doChecksum. doChecksum passes the conversations,
 * the restore flag and the thread-id map to an SmsBackup, builds a BackupRequest from it, and then
 * either posts it or answers locally when there is nothing to send. Progress steps 100 to 102 are
 * set along the way. At the end of a run, the run time is saved in preferences before the base
 * tracking.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.task;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.SmsBackup;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.BackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.SyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsProviderDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.util.TimeSpan;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class SmsChecksumTask extends AbstractSyncTask {
	protected SmsDao smsDao;
    protected SmsChooseResult chooseResult;
    
	private SmsBackup incrementalManager;
	protected Map<String, Integer> threadIdMap = new HashMap<String, Integer>();
	protected TimeSpan timeTracker;

	public SmsChecksumTask(SyncDataType taskId) {
		super(taskId);
		smsDao = new SmsProviderDao();
		incrementalManager = new SmsBackup(smsDao);
	}
	
    /**
     * Needs timeTracker, which doWork creates, so it must be called from inside performWork. A
     * server result other than 0 sets the task's result to -2, but the response is still returned
     * for the caller to inspect.
     */
    protected SyncResponse doChecksum(List<SmsConversation> smsConversation, ProgressListener2 checksumListener, boolean isRestore) throws CancelException, IOException {
        timeTracker.mark("sms_checksum_start");
        incrementalManager.setConversations(smsConversation);
        incrementalManager.setRestore(isRestore);
        incrementalManager.setCachedLocks(threadIdMap);
        checkCancelled();
        SyncResponse checksumResponse = requestChecksum(checksumListener);
        if (checksumResponse.getResult() != 0) {
            result = -2;
        }
        timeTracker.mark("sms_checksum_end");
		LogUtil2.logTagged("time_span", "check sum time cost:" + timeTracker.getIntervalBetween("sms_checksum_start", "sms_checksum_end"));       
        checkCancelled();
        return checksumResponse;
    }

	
	private SyncResponse requestChecksum(ProgressListener2 checksumListener)throws CancelException, IOException {
		setStep(101);
		BackupRequest checksumRequest = incrementalManager.backup(checksumListener);
		checkCancelled();
		setStep(102);
		try {
			// When a backup has no month data, no network call is made: a local response with
			// result 0 and the manager's excluded ids is built instead. A restore always posts. If
			// reading the month data throws JSONException, the error is only logged and the
			// request is still posted.
			if (checksumRequest.getMonthData().length() == 0 && !incrementalManager.isRestore()) {
				LogUtil2.logTagged("IncrementalBackupManage", "No Incremental Data need to backup");
				return new SyncResponse("{\"result\":0}",
						incrementalManager.getExcludedIds(), true);
			}
		} catch (JSONException e) {
			LogUtil2.logError("ChecksumRequest getDataArray Error:" + e);
		}
		String requestUrl = "pcs/v3/checksum?ys=true";
		UriRoller roller = SmsUtils.createRoller(requestUrl);
		String respStr = postData(roller, checksumRequest.toBytes(), true);
		return new SyncResponse(respStr, incrementalManager.getExcludedIds());
	}

    protected Object getProblem(String problemKey) {
        return problemResolver != null ? problemResolver.resolve(problemKey, null) : null;
    }

    @Override
    protected void notifyStart() {
        super.notifyStart();
        setStep(100);
        reportProgress(1.0f);
    }
    
    @Override
    protected void doWork() throws SyncException, IOException {
        progressNotifier.start();
        try {
        	this.timeTracker = TimeSpan.start();
            performWork();
            // Reached only when performWork returns normally; stop() runs in every case.
            progressNotifier.waitForCompletion();
        } finally {
            progressNotifier.stop();
        }
    }
    
    protected abstract void performWork() throws SyncException, IOException;
    
    @Override
    protected void reportProgress(float current) {
        // The float is cut to an int, so the 1.0f sent by notifyStart becomes 1.
        progressNotifier.setProgress((int) current);
    }
    
    /**
     * Builds LIKE arguments from the chosen keyword and returns null when the keyword is empty.
     * Each % and _ gets a / in front so it matches literally; for example, 50%_off becomes
     * %50/%/_off%, with / as the second argument to match that prefix. chooseResult must be set
     * before this is called.
     */
    protected String[] buildWhereArgs(){
        String[] selectionArgs = null;
        String keyword = chooseResult.getKeyword();
        if (!TextUtils.isEmpty(keyword)) {
            if(keyword.indexOf("%") > -1){
                keyword = keyword.replaceAll("%", "/%");
            }
            if(keyword.indexOf("_") > -1){
                keyword = keyword.replaceAll("_", "/_");
            }
            selectionArgs = new String[]{"%" + keyword + "%", "/"};
        }
        return selectionArgs;
    }

    @Override
    protected boolean shouldTrack() {
        return true;
    }

    @Override
    protected int getChangeNumber() {
        return successCount + failureCount;
    }

    @Override
    protected void trackIfNeeded() {
        Prefs.putLong("SMS_BACKUP_LAST_TIME", System.currentTimeMillis());
        super.trackIfNeeded();
    }
}
