/*
 * Restores call-log records from the server into the device's call log. requestRestoreResponse
 * builds a request from the raw entries of the checksum's s_add and diff arrays and posts it. The
 * reply is parsed into a CallLogResponse. If the server result and the task's resultCode are both
 * 0, restoreCalllogs writes each returned call locally. A call whose dedup key is missing from the
 * inherited localIdMap is inserted; a call whose key is found updates the matching local record.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.c.a.calllog;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.model.CallLog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.sync.CallLogResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.c.a.checksum.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.c.a.checksum.SmsUploadRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class CalllogRestoreTask extends SyncTask {

	public CalllogRestoreTask() {
        super(SyncDataType.SyncDataKind.CALLLOG);
    }

    @Override
    protected void onChecksum(ChecksumResponse checksum) throws CancelException, IOException {

        // Null means there was nothing to ask for; resultCode is already 0 and duration is left
        // unchanged on this path.
        CallLogResponse restoreResponse = requestRestoreResponse(checksum);
        if(restoreResponse == null)
            return ;

        if (restoreResponse.getResult() != 0) {
            resultCode = -2;
        }
        
        // resultCode is inherited, so a non-zero value set earlier also blocks the local writes
        // even when the server reports success.
        if (resultCode == 0 && restoreResponse.getResult() == 0) {
        	notifyStep(56);
        	restoreCalllogs(restoreResponse);
        }
        duration = System.currentTimeMillis() - startTime ;
    }

    private void restoreCalllogs(CallLogResponse restoreResponse) throws CancelException {

        List<CallLog> calllogAllLocal = restoreResponse.parseCallLogs();
        int cur = 0;
        // Progress divides by this size; an empty list never enters the loop, so there is no
        // division by zero.
        int total = calllogAllLocal.size();
        addCount = 0;
        updateCount=0;
        for(CallLog calllog : calllogAllLocal){
        	// Cancellation is checked outside the try, so the CancelException escapes the loop
        	// instead of being caught per record.
        	if(isCancelled())throw new CancelException();
            try {
                // unknown call types are stored as incoming (1..3 are valid)
                if(calllog.type > 3 || calllog.type < 1){
                    calllog.type = 1;
                }
                
            	// cur advances only after a record is inserted or updated without error. Skipped
            	// or failed records repeat the same fraction, e.g. with 3 records where the first
            	// insert fails, the first two progress values are both 1/3.
            	setProgress(1.0f * (cur + 1) / total);
            	
            	if (localIdMap.get(calllog.buildDedupKey()) == null) {
            	    // insert returns the new local id as a string; an empty result skips the
            	    // record without counting it.
            	    String value = calllogQuery.insert(calllog);
            	    if (TextUtils.isEmpty(value)) continue;
            	    // Recording the key makes a later duplicate in the same reply update this new
            	    // row rather than insert a second one.
            	    localIdMap.put(calllog.buildDedupKey(), value);
                    addCount++;
				} else {
                    // The stored id string is parsed back to an Integer, so the record is updated
                    // in place.
                    calllog.localId = Integer.valueOf(localIdMap.get(calllog.buildDedupKey()));
                    calllogQuery.update(calllog);
				}
            	cur++;
            } catch (Exception e) {
                // A failure in one record is printed and the loop moves on to the next.
                e.printStackTrace();
            }
            
        }
    }
    
	@Override
	public Bundle buildResult() {
		Bundle params = super.buildResult();
		params.putInt("countOfAdd", addCount);
        params.putInt("countOfUpdate", updateCount);
		return params;
	}

    private CallLogResponse requestRestoreResponse(ChecksumResponse checksum) throws CancelException, IOException {
        // Restore considers only s_add and diff; c_add entries are ignored here.
        if (!checksum.hasSAdd() && !checksum.hasDiff()) {
            resultCode = 0;
            return null;
        } else {
        	pauseBeforeRequest();
            setProgress(1.0f);
            
            String calllogUrl = "callhistory/api/v2/revert?ys=true";
            LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
            HttpRequest2 roller = new HttpRequest2(ServerAddresses.getSmsAddresses(), calllogUrl, lenovoId, "sms.cloudsync.example");
            
            
            pauseBeforeUpload();
            setProgress(1.0f);
            
            SmsUploadRequest requestBody = buildRequestBody(checksum);
            // hasData is false only when both s_add and diff were absent, because addSms creates
            // the data array only for a non-null input.
            if (! requestBody.hasData()) {
                resultCode = 0;
                return null;
            }
            notifyStep(55);
            String json = postRequest(roller, requestBody.toBytes(), true);
            return new CallLogResponse(json);
        }
    }

    /**
     * Reports step 53 and waits 800 ms; an interrupt is printed and ignored.
     */
    private void pauseBeforeRequest() {
        notifyStep(53);
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    private void pauseBeforeUpload() {
        notifyStep(54);
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    private SmsUploadRequest buildRequestBody(ChecksumResponse checksum) throws CancelException {
        String deviceId = AppIdentity.getHostName();
        SmsUploadRequest requestBody = new SmsUploadRequest(deviceId);
        
        setProgress(0.5f);
        fillRequestBody(requestBody, checksum);
        setProgress(1.0f);
        
        return requestBody;
    }
    
    /**
     * Copies the checksum entries unchanged into the request, s_add first and then diff. A
     * JSONException is rethrown unchecked.
     */
    private void fillRequestBody(SmsUploadRequest request, ChecksumResponse checksum) throws CancelException {
        if (isCancelled()) {throw new CancelException();}
        try {
            request.addSms(checksum.getSAdd());
            request.addSms(checksum.getDiff());
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    @Override
    protected String getFinishEvent() {
        return "V1_CALLLOG_RESTORE_DEFAULT_FINISH";
    }

    
}
