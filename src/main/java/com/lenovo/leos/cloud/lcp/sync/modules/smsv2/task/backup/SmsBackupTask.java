/*
 * Backs up local SMS to the cloud. performWork shows the preparation steps with short pauses and
 * requires a selection result from the problem parameters. It then runs the incremental-backup
 * check and queues messages into one upload request, which is sent whenever it holds 1000 entries
 * and flushed once at the end. With everything selected, it walks every local message matching the
 * time range and keyword and skips those in the selection list; otherwise it uploads just that
 * list.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.task.backup;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.SmsUploadRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsRecordHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;

import java.io.IOException;
import java.util.List;

public class SmsBackupTask extends SmsTaskAdapter {

    public SmsBackupTask() {
        super(SyncDataType.SyncDataCategory.SMS);
    }

    @Override
    protected void performWork() throws SyncException, IOException {
        // elapsedMillis is set only when performWork completes normally.
        startTimeMillis = System.currentTimeMillis();
        reportStep(100);
        reportStep(102);

        // Throws IllegalArgumentException when no SmsChooseResult is available, so the backup
        // stops before anything is sent.
        loadChooseResult();

        runProgressSteps();

        // 增量备份检测
        IncrementalBackupManage.getInstance().checkIncremental();
        checkCancelled();
        IncrementalBackupManage.reset();
        backupSms();
        elapsedMillis = System.currentTimeMillis() - startTimeMillis;
    }

    /**
     * 获取本地短信的选择状态<br>
     * {@link #chooseResult}
     * @throws CancelException
     */
    protected void loadChooseResult() throws CancelException {
        checkCancelled();

        if (chooseResult == null) {
            Object param = getProblem("PROBLEM_GET_SMS_CHOOSE_RESULT");
            if (param instanceof SmsChooseResult) {
                chooseResult = (SmsChooseResult) param;
            }
        }
        if (chooseResult == null) {
            throw new IllegalArgumentException("Cant find chooseResult, can't do backup task!");
        }
    }

    private void backupSms() throws CancelException, IOException {
        checkCancelled();
        SmsUploadRequest requestBody = createRequestBody();
        checkCancelled();
        if (chooseResult.isSelectedAll()) {
            backupAllSms(requestBody);
        } else {
            backupBySmsList(requestBody);
        }
        checkCancelled();
        // Sends whatever the batching left below the 1000-entry limit, e.g. the last 500 of 2500
        // messages.
        sendRequestBody(requestBody);
    }

    /**
     * 遍历符合条件的本地短信，跳过选择结果列表中的短信
     */
    private void backupAllSms(final SmsUploadRequest requestBody) {
        String where = buildWhereClause();
        String[] whereArgs = buildWhereArgs();

        final int allTotal = smsDao.countSms(where, null);
        SmsRecordHandler visitor = new SmsRecordHandler() {

            // In select-all mode this list holds the messages to leave out; matching uses
            // contains, so it depends on SmsMessage equality.
            List<SmsMessage> smsList = chooseResult.getSmsList();

            @Override
            public boolean handle(SmsMessage sms, int cur, int total, int offset) throws IOException {
                int realCur = cur + offset;
                // Progress adds the traversal offset and divides by the full matching total, e.g.
                // cur 10 at offset 200 of 1000 gives 0.21.
                updateProgress(realCur*1.0f/allTotal);
                // If the list is null nothing at all is queued, because the check requires a
                // non-null list.
                if(sms != null && smsList != null && !smsList.contains(sms)) {
                    requestBody.addSms(sms);
                }
                // A failed batch upload makes this false regardless of isCancelled().
                return backupIfNeeded(requestBody) && !isCancelled();
            }
        };
        smsDao.traverseSms(visitor, where, whereArgs, null, -1, 0);
    }

    private String buildWhereClause(){
        Long startTime = chooseResult.getStartTime();
        Long endTime = chooseResult.getEndTime();
        String keyword = chooseResult.getKeyword();

       return SmsUtils.buildWhereClause(startTime,endTime,keyword);
    }

    private void backupBySmsList(SmsUploadRequest requestBody) throws CancelException, IOException {
        Log.e("doBackupBySmsList:start",System.currentTimeMillis()+"'");
        final List<SmsMessage> smsList = chooseResult.getSmsList();
        // A null list uploads nothing here, and the final flush then finds no data.
        if (smsList == null) return;

        int allTotal = smsList.size();
        for (int i = 0; i < allTotal; i++) {
            checkCancelled();
            updateProgress(i*1.0f/allTotal);
            requestBody.addSms(smsList.get(i));
            // A failed batch upload stops the loop. The flush in backupSms then finds nothing,
            // because sendRequestBody clears the request even on failure.
            if ( !backupIfNeeded(requestBody)) return;
        }
        Log.e("doBackupBySmsList:end",System.currentTimeMillis()+"'");
    }
}
