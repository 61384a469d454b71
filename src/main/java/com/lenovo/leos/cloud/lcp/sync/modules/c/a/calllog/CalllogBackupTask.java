/*
 * Backs up the device's call log to the server, sending only the calls the server's checksum reply
 * asks for. checkCallLogCount records result code 110 when the device has no calls. onChecksum
 * sends the request and sets resultCode and addCount from the reply. The request body is built in
 * two passes, first the c_add entries and then the diff entries. Each pass walks the month entries
 * the checksum lists and queries local calls in that month whose number is in that entry's phone
 * list. Progress runs from 0 to 0.5 in the c_add pass and from 0.5 to 1 in the diff pass.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.c.a.calllog;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogQuery;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.model.CallLog;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.sync.CallLogUploadRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.c.a.checksum.BackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.c.a.checksum.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class CalllogBackupTask extends SyncTask {

	public CalllogBackupTask() {
        super(SyncDataType.SyncDataCategory.CALLLOG);
    }

	@Override
	protected void checkCallLogCount() throws CancelException, IOException {
		// The count comes back as a string over all rows, since no selection or arguments are
		// given; an empty or zero count skips the base check entirely.
		String calllogCount = calllogQuery.queryCount((String) null, (String[]) null);
		if (TextUtils.isEmpty(calllogCount) || Integer.parseInt(calllogCount) == 0) {
			// nothing to back up
			resultCode = 110;
		} else {
			super.checkCallLogCount();
		}
		// Duration is measured from the inherited startTime on both branches, including the
		// nothing-to-back-up case.
		duration = System.currentTimeMillis() - startTime;
	}
	
    @Override
    protected void onChecksum(ChecksumResponse checksum) throws CancelException, IOException {
        BackupResponse response = requestBackupResponse(checksum);
        // A null reply means the checksum listed nothing to upload, so resultCode is left at 0 and
        // addCount keeps its prior value.
        if (null == response) {
            resultCode = 0;
        } else if (response.getResult() != 0) {
            resultCode = -2;
        } else {
            addCount = response.getAddNum();
        }
    }

	@Override
	public Bundle buildResult() {
		Bundle params = super.buildResult();
		params.putInt("countOfAdd", addCount);
        params.putInt("countOfUpdate", updateCount);
		return params;
	}

    private BackupResponse requestBackupResponse(ChecksumResponse checksum) throws CancelException, IOException {
        // The s_add array is not checked here, so a checksum that only has s_add entries sends
        // nothing.
        if (!checksum.hasCAdd() && !checksum.hasDiff()) {
            resultCode = 0;
            return null;
        } else {
            pauseBeforeRequest();
            setProgress(1.0F);
            
            String calllogUrl = "callhistory/api/v2/backup?ys=true";
            LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
            // The call-log endpoint is reached through the SMS server address list, using the
            // account identity held by LcpCore.
            HttpRequest2 roller = new HttpRequest2(ServerAddresses.getSmsAddresses(), calllogUrl, lenovoId, "sms.cloudsync.example");
            
            pauseBeforeUpload();
            setProgress(1.0F);
            notifyStep(55);
            
            CallLogUploadRequest requestBody = buildRequestBody(checksum);
            notifyStep(56);
            // The reply body is parsed as JSON; malformed text surfaces as an
            // IllegalStateException from BackupResponse.
            String json = postRequest(roller, requestBody.toBytes(),true);
            return new BackupResponse(json);
        }
    }

    /**
     * Reports step 53 and then waits 800 ms. An interrupt is logged and swallowed, so the wait
     * ends early and the task goes on.
     */
    private void pauseBeforeRequest() {
        notifyStep(53);
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            Log.w("CalllogBackupTask", e);
        }
    }
    private void pauseBeforeUpload() {
        notifyStep(54);
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            Log.w("CalllogBackupTask", e);
        }
    }
	
    /**
     * The body is tagged with the host name as its device id; the c_add pass fills it first and
     * the diff pass appends to the same body.
     */
    private CallLogUploadRequest buildRequestBody(ChecksumResponse checksum) throws CancelException {
        String deviceId = AppIdentity.getHostName();
        CallLogUploadRequest requestBody = new CallLogUploadRequest(deviceId);
        
        addCAddCalllogs(requestBody, checksum);
        setProgress(0.5f);
        addDiffCalllogs(requestBody, checksum);
        setProgress(1.0f);
        
        return requestBody;
    }
    
    /**
     * Cancellation is checked once before the walk starts. Inside the walk it only ends traversals
     * early, so a cancelled task can still return a partly filled body.
     */
    private void addCAddCalllogs(final CallLogUploadRequest requestBody, ChecksumResponse checksum) throws CancelException {
        if (isCancelled()) {throw new CancelException();}
        checksum.visitCAdd(new ChecksumResponse.ChecksumVisitor() {
			// Parsing uses the default time zone, so month bounds are local midnights. Each
			// visitor has its own formatter instance.
			SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
        	@Override
        	public void onEntry(float progress, String month, final String... phoneList) {
        		// Maps the visitor's 0..1 progress onto the first half of the bar, e.g. entry 2 of
        		// 4 gives 0.5 * 0.5 = 0.25.
        		setProgress(0.5f * progress);
        		
        		// binarySearch below needs a sorted array. This sorts in place the array that
        		// visitEntries built for this entry.
        		Arrays.sort(phoneList);
        		try {
					calllogQuery.traverse(new CalllogQuery.CalllogFilter() {
						@Override
						public boolean matchesPhone(CallLog calllog, int cur, int total) {
						    // A null number is replaced by an empty string so the search has a
						    // non-null key; it then matches only if the server listed an empty
						    // phone.
						    String number = (calllog.number == null) ? "" : calllog.number;
							if (Arrays.binarySearch(phoneList, number) >= 0) {
								requestBody.addCallLog(calllog);
							}
					        // Returns false as soon as the task is cancelled, letting the
					        // traversal stop early.
					        return ! isCancelled();
						}
					}, "date>=? and date<?", parseMonthRange(month));
				} catch (Exception e) {
					// Any failure here, including a ParseException from a badly formed month, is
					// logged and only that month is skipped.
					Log.w("CalllogBackupTask", e);
				}
            	
        	}
        	
        	// Returns the half-open range [first instant of the month, first instant of the next
        	// month) in epoch millis. This fills the two placeholders of "date>=? and date<?".
        	// Calendar.add carries December into January of the following year.
        	private String[] parseMonthRange(String month) throws ParseException {
        	    String[] startAndEnd = new String[2];
        	    Calendar cal = Calendar.getInstance();
        	    cal.setTime(monthFormat.parse(month));
        	    startAndEnd[0] = String.valueOf(cal.getTimeInMillis());
        	    cal.add(Calendar.MONTH, 1);
        	    startAndEnd[1] = String.valueOf(cal.getTimeInMillis());
        	    return startAndEnd;
        	}
		});
        
    }

    /**
     * Same scan as the c_add pass, but over the diff entries, filling the second half of the
     * progress bar.
     */
    private void addDiffCalllogs(final CallLogUploadRequest requestBody, ChecksumResponse checksum) throws CancelException {
        if (isCancelled()) {throw new CancelException();}
        checksum.visitDiff(new ChecksumResponse.ChecksumVisitor() {
			SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
        	@Override
        	public void onEntry(float progress, String month, final String... phoneList) {
        		// Shifts progress into 0.5..1, e.g. entry 2 of 4 gives 0.5 * 0.5 + 0.5 = 0.75.
        		setProgress(0.5f * progress + 0.5f);
        		
        		Arrays.sort(phoneList);
        		try {
					calllogQuery.traverse(new CalllogQuery.CalllogFilter() {
						@Override
						public boolean matchesPhone(CallLog calllog, int cur, int total) {
						    String number = (calllog.number == null) ? "" : calllog.number;
							if (Arrays.binarySearch(phoneList, number) >= 0) {
								requestBody.addCallLog(calllog);
							}
					        return ! isCancelled();
						}
					}, "date>=? and date<?", parseMonthRange(month));
				} catch (Exception e) {
					Log.w("CalllogBackupTask", e);
				}
            	
        	}
        	
        	private String[] parseMonthRange(String month) throws ParseException {
        	    String[] startAndEnd = new String[2];
        	    Calendar cal = Calendar.getInstance();
        	    cal.setTime(monthFormat.parse(month));
        	    startAndEnd[0] = String.valueOf(cal.getTimeInMillis());
        	    cal.add(Calendar.MONTH, 1);
        	    startAndEnd[1] = String.valueOf(cal.getTimeInMillis());
        	    return startAndEnd;
        	}
		});
    }

    @Override
    protected String getFinishEvent() {
        // Event name reported when the backup finishes.
        return "V1_CALLLOG_BACKUP_DEFAULT_FINISH";
    }
}
