/*
 * Shared base for MMS sync tasks. It runs a subclass's execute2 inside a started progress
 * notifier. It also offers a checksum round trip: build a JSON list of local messages, post it to
 * the MMS server's "checksum" path, and parse the reply. Message lists are loaded from the DAO
 * once and kept in fields, so later steps reuse the list the checksum was built from. The step set
 * through setStep decides how a subclass's notifyProgress turns a fraction into a percentage, and
 * buildProgressBundle exports the step, counts and result.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.backup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.checksum.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.checksum.ChecksumResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class MmsTaskAdapter extends  AbstractSyncTask{
	/**
	 * Stored by setProgressStatus after it closes the current step.
	 */
	protected int progressStatus;
	protected long elapsedTime;
    protected MmsDao dao = new MmsDaoImpl();
    /**
     * Messages sent in an upload checksum. They come from buildTrackType when a problem resolver
     * is set, otherwise from the DAO the first time buildUploadBody runs.
     */
    protected List<RequestMmsEntity> entities;
    /**
     * Replaced with a new empty map on every performChecksum call.
     */
    protected Map<String, Integer[]> checksumBlocks;
    protected long startTime;
    /**
     * Messages for a non-upload checksum, loaded from the DAO on first use and kept for later
     * calls.
     */
    protected List<RequestMmsEntity> backupEntities;

    public MmsTaskAdapter(SyncDataType taskID){
		super(taskID);
	}

    /**
     * Runs one checksum round trip and marks the task result -2 when the reply's result is not 0.
     */
    public ChecksumResponse performChecksum(boolean isBackup) throws CancelException, IOException {
        checksumBlocks = new HashMap<String, Integer[]>();
        ChecksumResponse checksumResponse = doChecksum(isBackup);
        // getResult gives -1 when the reply has no result key, so a missing key also sets -2.
        if(checksumResponse.getResult() != 0){
            result = -2;
        }
        return checksumResponse;
    }
    
    /**
     * Step 101 while the body is built, 102 while it is posted. A true isCancelled() after the post
     * throws CancelException before the reply is parsed.
     */
    protected ChecksumResponse doChecksum(boolean isUpload) throws CancelException, IOException {
        setStep(101);
        notifyProgress(1F);
        ChecksumRequest body;
        // isUpload picks the list: the entities field for uploads, backupEntities otherwise.
        if(isUpload){
            body = buildUploadBody(context);
        } else {
            body = buildBackupBody(context);
        }

        UriRoller uriMaker = buildRequest("checksum");
        setStep(102);
        notifyProgress(1F);
        String data = postData(uriMaker,body.toBytes(), true);
        if(isCancelled()){
            throw new CancelException();
        }
        // A reply that is not JSON makes this constructor throw IllegalStateException instead of
        // returning.
        ChecksumResponse response = new ChecksumResponse(data);
        return response;
    }
    
    /**
     * Appends "?ys=true" to the given path, so "checksum" becomes "checksum?ys=true". The request
     * targets the MMS server list and carries the account id from LcpCore.
     */
    protected UriRoller buildRequest(String f) {
        String file = f +"?ys=true";
        LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
        HttpRequest2 uriMaker = new HttpRequest2(ServerAddresses.getMmsAddresses(), file, lenovoId, "contact.cloud.example");
        return uriMaker;
    }
    
    /**
     * pid is always "-1". Any JSONException from adding an entity is rethrown unchecked, so one
     * bad entity aborts the whole body.
     */
    protected ChecksumRequest buildUploadBody(Context context) throws CancelException {
        String deviceId = LsfWrapper.getUserId();
        String pid ="-1";
        ChecksumRequest checksumRequest = new ChecksumRequest(deviceId, pid);
        if(entities == null)
            entities = dao.getMmsList(context);
        for(RequestMmsEntity e : entities){
            try {
                checksumRequest.addEntity(e);
            } catch (JSONException e1) {
                throw new IllegalStateException("Unexcepted JSONException occured", e1);
            }
        }
        // Cancellation is checked once, after every entity has been added.
        if(isCancelled())
            throw new CancelException();
        return checksumRequest;
    }

    protected ChecksumRequest buildBackupBody(Context context) throws CancelException {
        String deviceId = LsfWrapper.getUserId();
        String pid ="-1";
        ChecksumRequest checksumRequest = new ChecksumRequest(deviceId, pid);
        if(backupEntities == null){
            backupEntities = dao.getMmsList(context);
        }
        // This guard means a null DAO list still yields a request with an empty data array.
        if(backupEntities != null){
            for(RequestMmsEntity e : backupEntities){
                try {
                    checksumRequest.addEntity(e);
                } catch (JSONException e1) {
                    throw new IllegalStateException("Unexcepted JSONException occured", e1);
                }
            }
        }
        if(isCancelled())
            throw new CancelException();
        return checksumRequest;
    }

    /**
     * Unchecked cast of whatever the resolver returns. A null result leaves entities null, so
     * buildUploadBody then loads from the DAO.
     */
    protected void buildTrackType() {
        entities = (List<RequestMmsEntity>) problemResolver.resolve("mmsRequestEntity", null);
    }
    
    /**
     * Order matters: report the current step as full, store the new status, then report zero so
     * the new phase starts from empty.
     */
    protected void setProgressStatus(int progressStatus){
        Log.d("MmsTaskAdapter.java", "change progress status : " + progressStatus);
    	notifyProgress(1F);//ensure last step is full
    	this.progressStatus = progressStatus;
    	notifyProgress(0F);//reset for new step
    }

	@Override
	public Bundle buildProgressBundle() {
		Bundle data = super.buildProgressBundle();
		data.putInt("progressstate",getStep());
		data.putInt("countOfAdd", successCount);
		data.putInt("countOfUpdate",failureCount);
		data.putInt("result", result);
		return data;
	}

	/**
	 * Task body, called by doWork between starting and stopping the progress notifier.
	 */
	protected abstract void execute2() throws SyncException, IOException;
	/**
	 * Maps a 0–1 fraction of the current step to an overall percentage.
	 */
	protected abstract void notifyProgress(float step);

    @Override 
    protected void reportProgress(float progress) {
        // Truncates toward zero, so 62.9 is reported as 62.
        progressNotifier.setProgress((int)progress);
    }

	@Override
	protected void doWork() throws SyncException, IOException {
        progressNotifier.start();
        try {
            execute2();
            progressNotifier.waitForCompletion();
        } finally {
            progressNotifier.stop();
        }
	}
}
