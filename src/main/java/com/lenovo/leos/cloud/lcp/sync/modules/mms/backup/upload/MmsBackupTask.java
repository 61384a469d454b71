/*
 * Backs up local MMS messages. It counts them, posts an upload checksum, sends the server's diffs
 * back through "changelocked", and then uploads each message the server lists as a client add, one
 * multipart request per message. The result field steers the flow: 110 means no messages, -2 means
 * the checksum reply was not 0, and 0 lets the next phase run. Each phase sets a step that
 * notifyProgress turns into a percentage, from 0 at step 1 to 100 at Integer.MAX_VALUE.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.backup.upload;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.file.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.backup.MmsTaskAdapter;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.checksum.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.checksum.ChecksumResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsBackupTask extends MmsTaskAdapter {

	public MmsBackupTask() {
		super(SyncDataType.SyncDataCategory.MMS);
		// MmsFileUtil gets the application context before any export or cache-directory work.
		MmsFileUtil.setContext(ContextUtil.getContext());
	}

	public Integer countMms(Context context){
		// The DAO may return null; execute2 treats null like zero.
		return dao.getMmsCount(context);
	}

	@Override
	public void execute2() throws CancelException, IOException{
		startTime = System.currentTimeMillis();

		// Resolver-supplied entities must be in place before the checksum, because they become the
		// list that is sent and later filtered.
		if(problemResolver != null)
			buildTrackType();
		try{
			setStep(1);
			notifyProgress(1F);
		    Integer count = countMms(context);
		    if(count == null || count == 0){
		    	result = 110;//MMS_BACKUP_RESULT_SOURCE_COUNT_ZERO
		    }else{
				ChecksumResponse checksum = performChecksum(true);
				// performChecksum sets -2 on a nonzero reply, which skips the upload.
				if(result == 0)
					uploadEntries(checksum);
		    }
		    // Both success and the empty-source case jump to 100%; other results leave the bar
		    // where it stopped.
		    if(result == 0 || result == 110){
		       setStep(Integer.MAX_VALUE);
		       notifyProgress(1F);
		    }
		}finally{
			// Runs on cancel and error too, so elapsedTime is recorded on every exit.
			if(checksumBlocks != null) 
				checksumBlocks.clear();
			elapsedTime =  System.currentTimeMillis() - startTime;
		} 
	}

	/**
	 * A null list, meaning no client adds, skips the whole upload phase.
	 */
	private void uploadEntries(ChecksumResponse checksum) throws CancelException, IOException{
	    List<RequestMmsEntity> upLoadEntities = filterUploadEntities(checksum);
	    if(upLoadEntities != null){
	            setStep(107);
	            notifyProgress(1F);
	            
			    // step counts successful uploads plus one, so failed uploads do not advance the
			    // bar.
			    int step = 1, size = upLoadEntities.size();
			    MmsEntityUploader mmsBackup = new MmsEntityUploader(getRequestSender());
			    
			    for(RequestMmsEntity mmsEntity : upLoadEntities){
			    	try{
				    	// Cleared before each export so every message starts from an empty cache
				    	// directory; the finally block clears it again even when an upload throws.
				    	MmsFileUtil.deleteMmsCacheDir();
				    	String tmpFile = dao.exportParts(context, mmsEntity.getPduId());
				    	// A message whose export gives an empty path is skipped with no progress
				    	// report and no cancel check.
				    	if(!TextUtils.isEmpty(tmpFile)){
					    	mmsEntity.setTmpFilepath(tmpFile);
					    	
					    	// With 4 messages, the second success reports 2/4 = 0.5, so 7 × 0.5 =
					    	// 3.5 truncates to 3, plus 60 gives 63%. A validation failure throws
					    	// out of the loop.
					    	if(mmsBackup.uploadEntity(mmsEntity)){
								++successCount;
							    notifyProgress((float)step/ (float)size);
							    step++;
					    	}
					    	
					    	// Cancellation stops the loop between messages, never in the middle of
					    	// one.
					    	checkCancelled();
				    	}
				    	
			    	}finally{
			    		MmsFileUtil.deleteMmsCacheDir();
			    	}
			    }
			
	    }
	}
	
	
    /**
     * Diffs are sent to the server before client adds are filtered. Steps 103 and 105 mark the
     * phases in between.
     */
    private List<RequestMmsEntity> filterUploadEntities(ChecksumResponse checksum) throws IOException, CancelException{
        List<RequestMmsEntity> filteredEntities = null;
        if(checksum.hasClientAdds() || checksum.hasDiffs()){
            pauseForEncrypt();
            if(checksum.hasDiffs()){
                syncLockedDiffs(context, checksum);
            }
            pauseForGzip();
            
            setStep(105);
            notifyProgress(1F);
            if(checksum.hasClientAdds()){
                filteredEntities = collectUploadEntities(checksum);
            }
        }else{
        	// With nothing to add and nothing to fix, result is 0 and null is returned, so no
        	// upload runs.
        	result = 0;
        }
        return filteredEntities;
    }

	/**
	 * Sets step 103, which shows a fixed 28%, then waits 800 ms. An interrupt is logged and the
	 * task goes on.
	 */
	private void pauseForEncrypt(){
        try {
        	setStep(103);
            notifyProgress(1F);
			Thread.sleep(800);
		} catch (InterruptedException e) {
			Log.e("MmsBackupTask", " mockEncrpyt InterruptedException", e);
		}
    }

	/**
	 * Same 28% step and 800 ms wait as pauseForEncrypt, between the diff sync and the filtering.
	 */
	private void pauseForGzip(){
        try {
        	setStep(103);
            notifyProgress(1F);
			Thread.sleep(800);
		} catch (InterruptedException e) {
			Log.e("MmsBackupTask", " mockGzip InterruptedException", e);
		}
    }
    
    /**
     * Relies on entities having been filled by buildUploadBody during the checksum. Every entity
     * scans the whole c_add array, so the cost grows with both sizes.
     */
    private List<RequestMmsEntity> collectUploadEntities(ChecksumResponse checksum) throws CancelException{
        List<RequestMmsEntity> filteredEntities = new ArrayList<RequestMmsEntity>();
        for(RequestMmsEntity e : entities){
            if(existsInClientAdds(e, checksum)){
                filteredEntities.add(e);
            }
        }
        if(isCancelled()){
            throw new CancelException();
        }
        notifyProgress(1F);
        return filteredEntities;
    }

    /**
     * Builds a fresh request with the same device id and pid "-1", whose data is replaced by the
     * diff array. The local result shadows the task field, so this reply never changes the task
     * result. On 0, failureCount becomes the number of diffs, for example 3 for three diffs. A
     * non-JSON reply throws IllegalStateException.
     */
    private void syncLockedDiffs(Context context, ChecksumResponse checksum) throws IOException {
		String deviceId = LsfWrapper.getUserId();
        String pid ="-1";
        ChecksumRequest checksumRequest = new ChecksumRequest(deviceId, pid);
        
        String data = sendLockedChanges(checksumRequest, checksum);
        try {
			JSONObject jresult = new JSONObject(data);
			int result = jresult.optInt("result");
            if(result == 0 ){
            	failureCount = checksum.getDiffs().length();
            }
		} catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
    }

    /**
     * An entity matches when address, date and type all equal one c_add item; locked is not
     * compared. An item missing any of these keys throws IllegalStateException.
     */
    private boolean existsInClientAdds(RequestMmsEntity entity, ChecksumResponse checksum) {
        JSONArray preRequeset = checksum.getClientAdds();
        for(int i = 0; i < preRequeset.length(); i++){
            try {
                JSONObject object = preRequeset.getJSONObject(i);
                if(addressEquals(entity.getAddress(), object.getString("address"))
                        && entity.getDate() == object.getLong("date")
                        && entity.getType() == object.getInt("type")
                        ){
                    return true;
                }
            } catch (JSONException e) {
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
        }
        return false;
    }
    
    private boolean addressEquals(String one,String two) {
        // Null on either side gives false, even when both are null.
        return one != null && two != null ? one.equals(two) : false;
    }

    
    /**
     * Posts the checksum's diff array unchanged as the request data to "changelocked?ys=true" and
     * returns the raw reply text.
     */
    public String sendLockedChanges(ChecksumRequest checksumRequest,ChecksumResponse checksum) throws IOException {
        UriRoller uriMaker = buildRequest("changelocked");
        JSONArray diffs = checksum.getDiffs();
        try {
            checksumRequest.setData(diffs);
        } catch (JSONException e1) {
            throw new IllegalStateException("Unexcepted JSONException occured", e1);
        }
        return postData(uriMaker,checksumRequest.toBytes(),true);
    }

	@Override
	protected void notifyProgress(float step) {
		switch (getStep()) {
		case 1:
			reportProgress(0F);
			break;
		case 101:
			reportProgress((int)(20F*step));
			break;
		case 102:
			reportProgress((int)(7F*step)+20);
			break;
		case 103:
			reportProgress(28);
			break;
		case 104:
			reportProgress(29);
			break;
		case 105:
			reportProgress((int)(30F*step)+30);
			break;
		case 107:
			reportProgress((int)(7F*step)+60);
			break;
		case Integer.MAX_VALUE:
			reportProgress(100F);
			break;
		default:
			Log.e("MmsBackupTask", "MmsBackupTask notifyStepProgress, this log shoud not be printed, there must be some unexcepted ERROR.");
			break;
		}
	}
}
