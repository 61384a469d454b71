/*
 * Restores SMS from the cloud after comparing local and server checksums. performWork first
 * gathers the conversation list and the excluded ids, either from problem parameters or, for
 * conversations, from a server fetch. It then runs doChecksum over the conversations, downloads
 * the server-only and differing messages page by page and writes them locally through
 * restoreSmsList. When at least one message was restored, SmsThreadRepairer then fixes the threads
 * for the handled addresses, even if the restore threw. The result field is set to 10 when
 * batch-delete verification fails on API 19 or later, and to 0 when the checksum reports nothing
 * to add or change.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.restore;

import android.os.Build;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.SmsListResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.SmsPageRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.SyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.remote.HttpConversationFetcher;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsThreadRepairer;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class SmsChecksumRestoreTask extends SmsRestoreTask {
    /**
     * Loaded only while null, so once set it is neither re-read from the problem parameters nor
     * fetched again.
     */
    private List<SmsConversation> conversations;
    /**
     * Local message ids handed to restoreSmsList; it stays null if the problem parameter is
     * missing or is not a List.
     */
    private List<Integer> excludeIds;

    public SmsChecksumRestoreTask() {
        super(SyncDataType.SyncDataKind.SMS);
    }

    @Override
    protected void performWork() throws SyncException, IOException {
        startOnFirstOp();
        // Conversations are already loaded when this check runs. Returning here skips the try
        // block, so the finally thread repair does not run either.
        if(Build.VERSION.SDK_INT >= 19 && ! SmsUtils.verifyBatchDelete()) {
            result = 10;
            return;
        }
        try{
            ProgressListener2 checksumListener = new ProgressListener2() {
                @Override
                public boolean onProgress(int cur, int total, Bundle params) {
                    // Maps checksum progress to the step fraction, e.g. 30 of 120 gives 0.25, and
                    // returns false once the task is cancelled.
                    applyStepProgress(cur*1.0f/total);
                    return !isCancelled();
                }
            };

            SyncResponse smsChecksumResp = doChecksum(conversations, checksumListener, true);
            applyChecksumResult(smsChecksumResp);

        }finally {
            // Runs after success and after exceptions from the try block alike, so messages
            // written before a failure or cancel still get their threads repaired.
            if(successCount > 0) {
                timeTracker.mark("process_start");
                SmsThreadRepairer.repair(handledAddresses, new SmsThreadRepairer.ProgressCallback() {
                    @Override
                    public void onProgress(int step, int total) {
                        if (total > 0) {
                            // The 0.1 factors cancel out, so this is step/total, e.g. 3 of 12
                            // gives 0.25; a zero total reports the step as complete.
                            applyStepProgress(step * 0.1f / (total * 0.1f));
                        } else {
                            applyStepProgress(1f);
                        }
                    }

                    @Override
                    public boolean isCancelled() {
                        return SmsChecksumRestoreTask.this.isCancelled();
                    }
                });
                timeTracker.mark("process_end");
                LogUtil2.logTagged("time_span","processAfterRestore time cost:" + timeTracker.getIntervalBetween("process_start","process_end"));
            }
        }
    }

    /**
     * 首先获取短信会话
     * @throws CancelException
     */
    private void startOnFirstOp() throws CancelException, IOException {
        checkCancelled();
        // Problem parameters take priority; the server is asked for conversations only when no
        // List was supplied.
        if(conversations == null) {
            Object param = getProblem("PROBLEM_GET_SMS_CONVERSATION");
            if(param instanceof List) {
                conversations = (List)param;
            }
        }

        checkCancelled();
        if(conversations == null) {
            conversations = new HttpConversationFetcher(getRequestSender()).fetchConversations(-1, 0);
        }

        checkCancelled();
        if(excludeIds == null) {
            Object param = getProblem("PROBLEM_GET_SMS_EXCLUDE_IDS");
            if(param instanceof List) {
                excludeIds = (List)param;
            }
        }
    }

    /**
     * 将对比结果应用到本地<br>
     *
     * @param smsChecksumResp
     * @throws IOException
     * @throws SyncException
     */
    private void applyChecksumResult(SyncResponse smsChecksumResp) throws IOException, SyncException {
        // With neither server-only nor differing messages nothing is written and startOnce is
        // never called.
        if (!smsChecksumResp.hasSmsAdd() && !smsChecksumResp.hasDiff()) {
            result = 0;
            return;
        }
        startOnce();
        restoreAddAndDiff(smsChecksumResp);
    }

    private void restoreAddAndDiff(SyncResponse smsChecksumResp) throws IOException, SyncException {
        checkCancelled();
        SmsPageRequest requestBody = createRequestBody();
        setStep(107);

        checkCancelled();
        timeTracker.mark("restore_add_start");
        JSONArray sAddJson = smsChecksumResp.getSmsAdd();
        restoreSmsBatch(requestBody, sAddJson);
        timeTracker.mark("restore_add_end");
        LogUtil2.logTagged("time_span","batchRestoreSms2Db for server add timecost:" + timeTracker.getIntervalBetween("restore_add_start","restore_add_end"));

        // Differing messages are restored only if the add batch left result at 0; otherwise steps
        // 108 and 109 and the final progress report are skipped.
        if (result == 0) {
            reportProgress(0.5f);
            setStep(108);

            checkCancelled();
            timeTracker.mark("restore_diff_start");
            JSONArray diffJson = smsChecksumResp.getDiff();
            restoreSmsBatch(requestBody, diffJson);
            timeTracker.mark("restore_diff_end");
            LogUtil2.logTagged("time_span","batchRestoreSms2Db for diff timecost:" + timeTracker.getIntervalBetween("restore_diff_start","restore_diff_end"));
            setStep(109);

            reportProgress(1f);
        }
    }

    /**
     * 分页请求云端短信并恢复到本地.
     *
     * @param requestBody
     * @param jsonArray
     * @throws IOException
     * @throws SyncException
     */
    private void restoreSmsBatch(SmsPageRequest requestBody, JSONArray jsonArray) throws IOException, SyncException {
        // Empty input sends no request at all.
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        int offset = 0;

        checkCancelled();
        try {
            // The JSON array is added again before every page request; a JSONException becomes an
            // unchecked IllegalArgumentException.
            requestBody.addSmsArray(jsonArray);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // Pages hold 1000 messages; two hasMore answers give requests at offsets 0, 1000 and 2000.
        requestBody.setPaging(1000, offset);
        SmsListResponse response = postRevertRequest(requestBody);
        checkCancelled();
        // A null first page ends the batch here, without restoring and without clearData.
        if (response == null) {
            return;
        }
        // Later pages are appended to this first page's list, so all pages are restored in one
        // restoreSmsList call after the loop.
        List<SmsMessage> smsAllCloud = response.getSmsList();
        while (response != null && response.hasMore()) {
            checkCancelled();
            offset += 1000;
            try {
                requestBody.addSmsArray(jsonArray);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            requestBody.setPaging(1000, offset);
            response = postRevertRequest(requestBody);
            checkCancelled();
            if (response != null) {
                smsAllCloud.addAll(response.getSmsList());
            }
        }
        restoreSmsList(smsAllCloud, excludeIds, 0, 0);
        requestBody.clearData();
    }

    private SmsListResponse postRevertRequest(SmsPageRequest requestBody) throws IOException, SyncException {
        SmsListResponse backupResponse = postRequestBody(requestBody);

        if (backupResponse != null) {
            // A null response is returned as is; only a non-null one with a non-zero result code
            // fails, with the whole response in the exception message.
            int code = backupResponse.getResult();
            if (code != 0) {
                throw new SyncException("服务器返回：" + backupResponse.toString());
            }
        }
        return backupResponse;
    }

}
