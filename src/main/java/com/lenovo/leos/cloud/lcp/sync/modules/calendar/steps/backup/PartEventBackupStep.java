/*
 * Backs up calendar sub-events with the same three-call flow and step codes as event backup.
 * requestChecksum builds sub-event checksums with CalendarChecksumBuilder (2001) and posts them
 * (2002) to get a SyncDiffResponse. requestPartBackup builds a SourceEventUploadPayload (2003) and
 * posts it to v1/partbackup.action (2004) only when it holds events, otherwise returning null.
 * processPartBackupResult (2005) turns the LegacyOpResponse into a SyncResult through
 * CalendarResponseHandler2. IOException passes through unchanged and other exceptions become
 * SyncException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.backup;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.checksum.CalendarSyncHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.ChecksumPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.LegacyOpResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SourceEventUploadPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProviderFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.SyncStepFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.CalendarChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.CalendarResponseHandler2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.CalendarSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.SyncStepBase;
import com.lenovo.leos.cloud.lcp.sync.modules.subtask.progress.StepListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.SyncResult;

import java.io.IOException;

/**
 * 子事件备份任务，负责处理子事件的备份同步步骤，其包括的步骤如下: 
 * 1. 计算所有子事件的校验码; 2. 请求子事件备份到服务器; 3. 处理子事件备份返回结果。
 */
public class PartEventBackupStep
        extends
            SyncStepBase<SyncDiffResponse, LegacyOpResponse, SyncResult> {

    public PartEventBackupStep(SyncTask task, String username, StepListener subTaskStepListener) {
        super(task, username, subTaskStepListener);
    }

    /**
     * 计算所有子事件的校验码，并请求服务端的校验结果；
     */
    public SyncDiffResponse requestChecksum() throws SyncException, IOException {
        stepListener.setStep(2001);
        // Uses CalendarChecksumBuilder, the same provider CalendarSyncTask2 applies second when it
        // builds the combined checksum.
        ChecksumProvider checksumBuilder = new CalendarChecksumBuilder(task);
        try {
            ChecksumPayload checksumRequest = checksumBuilder.buildChecksum(stepListener);
            stepListener.setStep(2002);
            HttpRequest2 roller = CalendarSyncHelper.buildRequest("v3/checksum.action");
            String jsonResult = sendRequest(roller, checksumRequest.toUtf8Bytes(), true);
            return new SyncDiffResponse(jsonResult);
        } catch (IOException e) {
            // Rethrown unwrapped so network failures stay distinguishable from other sync errors.
            throw e;
        } catch (Exception e) {
            throw new SyncException(e);
        }
    }

    /**
     * 请求子事件备份，并将结果返回；
     * 
     * 根据校验结果，将需要备份的本地子事件发送到服务器;
     * 
     * @param response 日程校验结果
     * @return 服务端返回的备份结果，没有需要备份的数据时为null
     */
    public LegacyOpResponse requestPartBackup(SyncDiffResponse response) throws SyncException,
            IOException {
        stepListener.setStep(2003);
        // The factory result is cast to SourceEventUploadPayload; if another type comes back, the
        // cast fails and is wrapped as SyncException.
        ChecksumProviderFactory requestBuilder = new CalendarSyncRequestBuilder(context, task);
        try {
            SourceEventUploadPayload backupRequest = (SourceEventUploadPayload) requestBuilder
                    .createChecksumProvider(response, stepListener);
            // An empty payload skips the request and ends in the null return, which the caller
            // handles with a code of 0, or 1 if cancelled.
            if (backupRequest.getEventCount() > 0) {
                stepListener.setStep(2004);
                // Sub-events upload to a v1 endpoint and come back as LegacyOpResponse, whereas
                // event backup uses v3 and OpResponse.
                HttpRequest2 roller = CalendarSyncHelper.buildRequest("v1/partbackup.action");
                String jsonResult = sendRequest(roller, backupRequest.toUtf8Bytes(), true);
                LogUtil2.logTagged("LcpCalendarTask", "子事件备份完成");
                return new LegacyOpResponse(jsonResult);
            } else {
                LogUtil2.logTagged("LcpCalendarTask", "子事件没有需要备份的数据");
            }
        } catch (IOException e) {
            Log.d("LcpCalendarTask", "子事件备份请求IO异常", e);
            throw e;
        } catch (Exception e) {
            Log.d("LcpCalendarTask", "子事件备份请求异常", e);
            throw new SyncException(e);
        }
        // Reached only when no sub-events needed uploading.
        return null;
    }

    /**
     * 处理服务端返回的子事件备份结果；
     * 
     * @param response 子事件备份的响应结果
     */
    public SyncResult processPartBackupResult(LegacyOpResponse response) throws SyncException,
            IOException {
        stepListener.setStep(2005);
        try {
            // CalendarResponseHandler2 reads the legacy reply; its SyncResult code decides whether
            // the sub-event revert runs.
            SyncStepFactory respHandler = new CalendarResponseHandler2(context, task);
            return respHandler.createSyncTask(response, stepListener);
        } catch (IOException e) {
            Log.d("LcpCalendarTask", "子事件处理备份结果IO异常", e);
            throw e;
        } catch (Exception e) {
            Log.d("LcpCalendarTask", "子事件处理备份结果异常", e);
            throw new SyncException(e);
        }
    }
}
