/*
 * Restores cloud SMS backups into the device's SMS store, building on the checksum task it
 * extends. restoreSmsList walks a page of cloud messages, skips some, and queues insert or update
 * operations in pendingOps. flushBatch applies those operations through the content resolver every
 * 50 operations and at the end of each page. Progress is step-based: setStep closes the old step
 * at full and opens the new one at zero, and applyStepProgress maps a step and a fraction to a
 * percentage. Several fields and methods used here, such as step, result, threadIdMap, smsDao and
 * the counters, are inherited.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.restore;

import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.SmsListResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload.SmsPageRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.task.SmsChecksumTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 包含恢复的功能的操作基类
 *
 */
public abstract class SmsRestoreTask extends SmsChecksumTask {
    // 进度的基础偏移量
    protected int baseProgress = 0;
    protected Map<String, Integer> smsKeyCache = new HashMap<>();
    // 是否开始了恢复
    protected boolean restoreStarted = false;
    /**
     * Holds the operations queued for the next applyBatch; it must stay an ArrayList because
     * flushBatch casts it.
     */
    private List<ContentProviderOperation> pendingOps = new ArrayList<ContentProviderOperation>();
    /**
     * Collects the address of every message queued for insert; it is never cleared here, so it
     * accumulates across pages.
     */
    protected Set<String> handledAddresses = new HashSet<String>();


    public SmsRestoreTask(SyncDataType taskId) {
        super(taskId);
        restoreStarted = false;
    }

    @Override
    protected void setStep(int progressStep) {
        Log.d("SmsTaskAdapter.java", "change progress status : " + progressStep);
        // Moving to a lower step only logs a warning; the step still changes.
        if (progressStep < step) {
            Log.w("SmsTaskAdapter.java","The current progressStep( " + progressStep + ") should bigger than this.progerssStep( " + step + ")");

        }
        // Reports the old step at 1.0 before switching, then the new one at 0.0; e.g. with
        // baseProgress 0, leaving 101 reports 11 and entering 102 reports 11.
        applyStepProgress(1.0f);
        step = progressStep;
        applyStepProgress(0.0f);
    }

    /**
     * 推进状态并检查是否取消
     * @param progressType 前进到目标状态
     */
    protected void advanceAndCheckCancel(int progressType) throws CancelException {
        // Sleeps 800 ms after each step change, then throws CancelException when isCancelled()
        // returns true. An interrupt is only logged.
        try {
            setStep(progressType);
            Thread.sleep(800);
            if (isCancelled()) {
                throw new CancelException();
            }
        } catch (InterruptedException e) {
            Log.w("SmsTaskAdapter", e);
        }
    }

    /**
     * Uses the current user id and a fixed pid of "-1".
     */
    protected SmsPageRequest createRequestBody() {
        String deviceId = LsfWrapper.getUserId();
        String pid = "-1";
        return new SmsPageRequest(deviceId, pid);
    }

    // 首次调用时依次推进到状态103和104
    protected void startOnce() throws CancelException {
        // restoreStarted is set right after step 103, so once a call gets that far, later calls
        // skip both steps even if a cancel cuts in before 104.
        if (!restoreStarted) {
            advanceAndCheckCancel(103);
            restoreStarted = true;
            checkCancelled();
            advanceAndCheckCancel(104);
        }
    }

    /**
     * 进度逻辑整理,里面reportProgress的单位是%
     * @param stepProgress 每个step中比较小的进度,暂时为0~1
     */
    protected void applyStepProgress(float stepProgress) {
        // Steps without a case report nothing; with baseProgress 0, step 101 spans 1 to 11, step
        // 102 spans 11 to 12, and step 109 spans 60 to 95 as stepProgress goes from 0 to 1.
        switch (step) {
            case 1:
                reportProgress(0f);
                break;
            case 101:
                reportProgress(baseProgress + 1 + (int) (10 * stepProgress));
                break;
            case 102:
                reportProgress(baseProgress + 10 + 1 + (int) (1 * stepProgress));
                break;
            case 103:
                reportProgress(baseProgress + 10 + 2 + (int) (1 * stepProgress));
                break;
            case 104:
                reportProgress(baseProgress + 10 + 3 + (int) (1 * stepProgress));
                break;
            case 109:
                reportProgress(baseProgress + 60 + (int) (35 * stepProgress));
                break;
            case 100:
                reportProgress(1f);
                break;
            case Integer.MAX_VALUE:
                reportProgress(100f);
                break;
        }
    }

    @Override
    public Bundle buildProgressBundle() {
        Bundle params = super.buildProgressBundle();
        // In restoreSmsList, successCount counts queued inserts and failureCount counts queued
        // updates, which is why they are sent under these keys.
        params.putInt("countOfAdd", successCount);
        params.putInt("countOfUpdate", failureCount);

        return params;
    }

    /**
     * 提交数据
     */
    protected SmsListResponse postRequestBody(SmsPageRequest requestBody) throws IOException, CancelException {
        try {
            // An empty page skips the network call and returns null; the finally clears the data
            // in both cases, so the next page starts empty even if the post throws.
            if (requestBody.getData().length() == 0) {
                Log.d("SmsTaskAdapter", "requestBody里面没有data数据，直接返回true");
                return null;
            }
            return postRevertRequest(requestBody);
        } finally {
            // 清空list
            requestBody.clearData();
        }
    }

    /**
     * 提交恢复请求并解析返回结果
     */
    private SmsListResponse postRevertRequest(SmsPageRequest requestBody) throws IOException, CancelException {
        String restoreUrl = "pcs/v3/paging/revert?ys=true";
        UriRoller roller = SmsUtils.createRoller(restoreUrl);
        // Posts the serialized page through the inherited postData with the flag true, and parses
        // the response text into an SmsListResponse.
        String respStr = postData(roller, requestBody.toBytes(), true);
        return new SmsListResponse(respStr);
    }

    /**
     * 短信回滚
     * @param smsAllCloud 云端备份的所有数据
     * @param excludeIds 排除被选中的
     * @param total  恢复的总条数，分母
     * @param offset 根据offset累积progress
     */
    protected void restoreSmsList(List<SmsMessage> smsAllCloud, List<Integer> excludeIds, int total, int offset) throws CancelException {
        // Nothing is restored unless the inherited result is 0.
        if (result == 0) {
            for (int index = 0; index < smsAllCloud.size(); index++) {
                SmsMessage sms = smsAllCloud.get(index);
                checkCancelled();
                // Skips type 3 messages and ids listed in excludeIds; a null excludeIds excludes
                // nothing.
                if (sms.getType() == 3 || (excludeIds != null && excludeIds.contains(sms.getId()))) {
                    continue;
                }
                // 查重
                String smsKey = SmsUtils.signatureOf(sms);
                // threadIdMap maps each message signature to its locked value. An unseen signature
                // is queued for insert and recorded. A known signature with a different locked
                // value gets an update op that rewrites locked. An exact match is left alone.
                Integer cacheLocked = threadIdMap.get(smsKey);
                if (cacheLocked == null) {// 不存在，添加
                    queueInsert(sms);
                    successCount++;
                    threadIdMap.put(smsKey, sms.getLocked());
                } else if (cacheLocked != sms.getLocked()) {
                    parseResult(sms);// 更新
                    failureCount++;
                }
                startOnFirstOp();
                // The fraction is (offset + index) / total, e.g. offset 100, index 20 and total
                // 400 give 0.3; it is skipped when offset or total is 0, so the first page reports
                // no per-item progress.
                if (offset != 0 && total != 0) {
                    applyStepProgress((offset + index) * 1.0f / total);
                }
            }
            // Applies whatever is left below the 50-op threshold, so no queued op outlives the
            // page.
            flushBatch();
        }
    }

    private void startOnFirstOp() throws CancelException {
        // A size of 1 recurs after every flush clears the list, and it can still be 1 on
        // iterations that queued nothing; startOnce's restoreStarted flag keeps the steps from
        // repeating.
        if (pendingOps.size() == 1) startOnce();// 第一条时
    }

    /**
     * 当批处理满的时候，进行提交操作
     */
    private void flushIfBatchFull() {
        if (pendingOps.size() >= 50) {// 批处理达到50条时,触发一次提交,避免内存过大
            flushBatch();
        }
    }

    /**
     * 批量处理短信的操作,触发提交,清空批处理容器
     */
    private void flushBatch() {
        if (pendingOps == null || pendingOps.size() == 0) {
            return;
        }
        try {
            // The cast holds because pendingOps is created as an ArrayList. Any failure is logged
            // and swallowed, and the finally clears the list, so a failed batch is dropped rather
            // than retried, and counters already incremented stay as they are.
            context.getContentResolver().applyBatch(SmsDao.SMS_URI.getAuthority(), (ArrayList<ContentProviderOperation>) pendingOps);
        } catch (RemoteException e) {
            Log.e("ab", "SmsBatch->applyBatch" + e.getMessage());
            Log.w("SmsTaskAdapter", e);
        } catch (OperationApplicationException e) {
            Log.e("ac", "SmsBatch->applyBatch" + e.getMessage());
            Log.w("SmsTaskAdapter", e);
        } catch (UnsupportedOperationException e) {
            Log.w("SmsTaskAdapter", e);
        } catch (Exception e) {
            Log.e("ac", "SmsBatch->applyBatch" + e.getMessage());
            Log.w("SmsTaskAdapter", e);
        } finally {
            pendingOps.clear();
        }
    }

    /**
     * 批量更新工作步骤
     */
    private void parseResult(SmsMessage sms) {
        smsDao.addUpdateOp(pendingOps, sms);
        flushIfBatchFull();
    }


    /**
     * 批量插入短信的添加步骤
     */
    private void queueInsert(SmsMessage sms) {
        handledAddresses.add(sms.getAddress());
        // Forces read to 1 before building the op, which also sets seen to 1 through addInsertOp.
        sms.setRead(1);
        smsDao.addInsertOp(pendingOps, sms);
        flushIfBatchFull();
    }

    /**
     * 根据总条数,每页大小计算总页数
     */
    protected int calculatePageCount(int total, int limit) {
        // Rounds up, e.g. total 101 with limit 50 gives 3, and total 0 gives 0; with limit 0 the
        // double division gives infinity or NaN, which the cast turns into Integer.MAX_VALUE or 0.
        double count = (double) total / (double) limit;
        return (int) Math.ceil(count);
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_SMS_RESTORE_DEFAULT_FINISH";
    }
}
