package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.restore;

import android.os.Build;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.JsonPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.SmsListResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsRecordHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsThreadRepairer;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 恢复临近N条短信
 */
public class SmsNearRestoreTask extends SmsRestoreTask {


    public SmsNearRestoreTask() {
        super(SyncDataType.SyncDataKind.SMS);
    }

    @Override
    protected void performWork() throws SyncException, IOException {
        // A missing chooseResult throws IllegalArgumentException here, before the SDK check.
        startOnFirstOp();
        if(Build.VERSION.SDK_INT >= 19 && ! SmsUtils.verifyBatchDelete()) {
            result = 10;
            return;
        }
        try {
            // Fills threadIdMap with one key per matching local message, mapped to its locked
            // flag, before any restore runs.
            indexExistingSms();
            if (chooseResult.isSelectedAll()) {
                flushBatch();
            } else {
                flushIfBatchFull();
            }
        }finally {
            if(successCount > 0) {
                SmsThreadRepairer.repair(handledAddresses, new SmsThreadRepairer.ProgressCallback() {
                    @Override
                    public void onProgress(int step, int total) {
                        if(total > 0) {
                            applyStepProgress(step * 0.1f / (total * 0.1f));
                        }else {
                            applyStepProgress(1f);
                        }
                    }

                    @Override
                    public boolean isCancelled() {
                        return SmsNearRestoreTask.this.isCancelled();
                    }
                });
            }
        }
    }



    protected void startOnFirstOp() {
        if (chooseResult == null) {
            Object param = getProblem("PROBLEM_GET_SMS_CHOOSE_RESULT");
            if(param instanceof SmsChooseResult) {
                chooseResult = (SmsChooseResult)param;
            }
        }
        if (chooseResult == null) {
            throw new IllegalArgumentException("Cant find chooseResult, can't do backup task!");
        }
    }

    /**
     * Restores exactly the chosen messages with no exclusions, using total = list size and offset
     * 0.
     */
    private void flushIfBatchFull() throws CancelException {
        List<SmsMessage> smsList = chooseResult.getSmsList();
        if(smsList != null) {
            int total = smsList.size();
            restoreSmsList(smsList, null, total, 0);
        }
    }

    private void flushBatch() throws CancelException {
        int total = chooseResult.getAllSmsListSize();
        int offset = 0;
        // Requests pages of 1000 based on getAllSmsListSize().
        int querySize = calculatePageCount(total, 1000);

        for (int i = 0; i < querySize; i++) {
            checkCancelled();
            SmsListResponse response = fetchNearPage(1000, offset);
            // A failed page leaves offset unchanged, so the next iteration asks for the same page.
            // The loop still runs querySize times in total. Progress is reported only after a page
            // succeeds and stays below 1.
            if(response != null) {
                List<SmsMessage> smsAllCloud = response.getSmsList();
                // In select-all mode the chosen messages are excluded by id, and the list is
                // rebuilt for every page.
                List<Integer> excludeIds = collectExcludeIds();
                restoreSmsList(smsAllCloud, excludeIds, total, offset);
                offset += 1000;
                reportProgress(i*1.0f/querySize);
            }
        }
    }

    /**
     * 采集已勾选的需要排查的近邻短信的id
     * @return
     */
    private List<Integer> collectExcludeIds() {
        List<SmsMessage> smsList = chooseResult.getSmsList();
        List<Integer> excludeIds = new ArrayList<Integer>();
        for (SmsMessage sms : smsList) {
            excludeIds.add(sms.getId());
        }
        return excludeIds;
    }

    /**
     * 按时间和关键字分页获取云端的近邻短信
     * @param limit
     * @param offset
     * @return
     */
    private SmsListResponse fetchNearPage(int limit, int offset) {
        // Filter by start time, end time and keyword, plus paging by limit and offset.
        String jsonStr = SmsUtils.buildRequestBody(
                chooseResult.getStartTime(),
                chooseResult.getEndTime(),
                chooseResult.getKeyword(),
                limit, offset);
        JsonPayload nearRequest = new JsonPayload(jsonStr);
        return requestChecksum(nearRequest);
    }

    /**
     * 请求后台，获取近邻短信列表，失败时返回 null
     *
     * @param nearRequest
     * @return
     */
    protected SmsListResponse requestChecksum(JsonPayload nearRequest) {
        // Any exception, including a failed parse, and any non-zero result both come back as null,
        // so callers cannot tell them apart.
        SmsListResponse response = null;
        try {
            response = postNearRequest(nearRequest);
            int code = response.getResult();
            if (code != 0) {
                response = null;
            }
        } catch (Exception e) {
            Log.e("SmsTaskAdapter", "singleRestore error ", e);
            response = null;
        }
        return response;
    }

    private SmsListResponse postNearRequest(JsonPayload nearRequest) throws IOException {
        String restoreUrl = "pcs/v3/nearsmslist" + "?ys=true";
        UriRoller roller = SmsUtils.createRoller(restoreUrl);
        String respStr = postData(roller, nearRequest.toBytes(), true);
        return new SmsListResponse(respStr);
    }

    /**
     * 扫描本地符合条件的短信并记录其键值
     */
    private void indexExistingSms() {
        Long startTime = chooseResult.getStartTime();
        Long endTime = chooseResult.getEndTime();
        String keyword = chooseResult.getKeyword();
        // Uses the same where-clause builder as backup, so local and selected ranges match.
        String where = SmsUtils.buildWhereClause(startTime,endTime,keyword);


        String[] whereArgs = buildWhereArgs();
        SmsRecordHandler visitor = new SmsRecordHandler() {
            @Override
            public boolean handle(SmsMessage sms, int cur, int total, int offset) {
                String smsKey = SmsUtils.signatureOf(sms);
                threadIdMap.put(smsKey, sms.getLocked());
                return !isCancelled();
            }
        };
        smsDao.traverseSms(visitor, where, whereArgs, null, -1, 0);
    }
}
