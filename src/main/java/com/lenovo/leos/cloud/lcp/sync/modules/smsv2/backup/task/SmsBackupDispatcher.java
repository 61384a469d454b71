/*
 * Chooses and runs one SMS backup or restore task for the sync framework. The constructor sets a
 * default operation code: 1 for a SyncDataCategory id and 3 otherwise. doWork lets the problem
 * resolver override that code, maps it to a concrete task, gives that task this dispatcher's
 * progress listener and problem resolver, and executes it. While the child runs, HTTP callbacks
 * that reach the dispatcher are passed on to it, and the dispatcher's own progress and tracking
 * hooks do nothing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.task;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.restore.SmsChecksumRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.restore.SmsNearRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.task.backup.SmsBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.task.backup.SmsFullBackupTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class SmsBackupDispatcher extends AbstractSyncTask {
    
    /**
     * Null until doWork builds the child, so the HTTP callbacks check it before forwarding.
     */
    private AbstractSyncTask currentTask;
    private Integer backupType;
    
    public SmsBackupDispatcher(SyncDataType taskId) {
        super(taskId);
        if(taskId instanceof SyncDataType.SyncDataCategory)
        	this.backupType = 1;
        else
        	this.backupType = 3;
    }

    @Override
    protected void doWork() throws SyncException, IOException {
    	// The code must be loaded and checked before createTask maps it, so this order matters.
    	loadOperateType();
        buildTrackType();
	}

    private void buildTrackType() {
        currentTask = createTask();
        if(currentTask == null)
        	throw new IllegalArgumentException("PROBLEM_GET_SMS_BACKUP_TYPE parameter is error.");
        currentTask.setProgressListener(progressListener);
        currentTask.setProblemResolver(problemResolver);
        currentTask.execute();
    }
    
    private AbstractSyncTask createTask() {
    	AbstractSyncTask task =  null;
    	// Mapping: 1 gives SmsFullBackupTask, 2 SmsBackupTask, 3 SmsChecksumRestoreTask and 4
    	// SmsNearRestoreTask; any other code gives null, which buildTrackType rejects.
    	if(1 == backupType){
    		task = new SmsFullBackupTask();
    	}else if(2 == backupType){
    		task = new SmsBackupTask();
    	}else if(3 == backupType){
    		task = new SmsChecksumRestoreTask();
    	}else if(4 == backupType){
    		task = new SmsNearRestoreTask();
    	}
    	return task;
    }
    
    private void loadOperateType() {
    	Object param = getProblem("PROBLEM_GET_SMS_OPERATE_TYPE");
        // Only an Integer answer replaces the default. With no resolver or another type, the
        // constructor's value (1 or 3) stays, and that value is never 0.
        if (param instanceof Integer) {
        	this.backupType = (Integer) param;
        }
        if(backupType == null || backupType == 0)
        	throw new IllegalArgumentException("PROBLEM_GET_SMS_BACKUP_TYPE is empty.");
	}

    protected Object getProblem(String problemKey) {
        return problemResolver != null ? problemResolver.resolve(problemKey, null) : null;
    }
    
    @Override
    protected void reportProgress(float current) {
    }
    
    @Override
    public void onResponse(HttpRequestBase request, HttpResponse response) {
        super.onResponse(request, response);
        if(currentTask != null)
            currentTask.onResponse(request, response);
    }

    @Override
    public boolean shouldRetry(HttpRequestBase request, Exception retryReasonException) {
        // The child is told first, but the value returned is the dispatcher's own superclass
        // decision.
        if(currentTask != null)
            currentTask.shouldRetry(request, retryReasonException);
        
        return super.shouldRetry(request, retryReasonException);
    }
    
    @Override
    protected void notifyStart() {  
        threadId = Thread.currentThread().getId();
    }
    
    @Override
    protected void trackIfNeeded() {
    }
    
}
