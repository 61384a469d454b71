/*
 * Backs up calendar events in three calls, each setting a step code on the shared listener.
 * requestChecksum builds event checksums (2001) and posts them (2002) to get a SyncDiffResponse.
 * requestBackup turns a diff into an EventUploadPayload (2003) and uploads it (2004) only when it
 * holds events. processBackupResult (2005) hands the server reply to CalendarResponseHandler for a
 * SyncResult. IOException passes through unchanged and every other exception is wrapped in
 * SyncException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.backup;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.checksum.CalendarSyncHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.ChecksumPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.EventUploadPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.OpResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProviderFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.SyncStepFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.CalendarResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.EventChecksumProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.EventSyncPlanner;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.SyncStepBase;
import com.lenovo.leos.cloud.lcp.sync.modules.subtask.progress.StepListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.SyncResult;

import java.io.IOException;

/**
 * 日程备份任务，负责处理日程的备份同步步骤，其包括的步骤如下: 
 * 1. 计算所有日程的校验码; 2. 请求日程备份到服务器; 3. 处理日程备份返回结果。
 */
public class CalendarBackupStep
        extends
            SyncStepBase<SyncDiffResponse, OpResponse, SyncResult> {

    public CalendarBackupStep(SyncTask task, String username, StepListener subTaskStepListener) {
        super(task, username, subTaskStepListener);
    }

    /**
     * 计算所有日程事件的校验码，并请求服务端的校验结果；
     */
    public SyncDiffResponse requestChecksum() throws SyncException, IOException {
        // In StepProgressMapper, 2001 maps to 0–5% and 2002 to 5–30%.
        stepListener.setStep(2001);
        ChecksumProvider checksumBuilder = new EventChecksumProvider(task);
        try {
            ChecksumPayload checksumRequest = checksumBuilder.buildChecksum(stepListener);
            stepListener.setStep(2002);
            HttpRequest2 roller = CalendarSyncHelper.buildRequest("v3/checksum.action");
            String jsonResult = sendRequest(roller, checksumRequest.toUtf8Bytes(), true);
            return new SyncDiffResponse(jsonResult);
        } catch (IOException e) {
            // Rethrown as is, so callers still see network failures as IOException rather than
            // SyncException.
            throw e;
        } catch (Exception e) {
            throw new SyncException(e);
        }
    }

    /**
     * 请求日程事件备份，并将结果返回；
     * 
     * 根据校验结果，将需要备份的本地日程事件发送到服务器;
     * 
     * @param response 日程校验结果
     * @return 服务端返回的备份结果，没有需要备份的数据时为null
     */
    public OpResponse requestBackup(SyncDiffResponse response) throws SyncException, IOException {
        stepListener.setStep(2003);
        // EventSyncPlanner is used through the factory interface and its result is cast to
        // EventUploadPayload; a different type fails the cast, which is then wrapped as
        // SyncException.
        ChecksumProviderFactory requestBuilder = new EventSyncPlanner(context, task);
        try {
            EventUploadPayload backupRequest = (EventUploadPayload) requestBuilder
                    .createChecksumProvider(response, stepListener);
            // With zero events no request is sent, and control falls through to the null return.
            if (backupRequest.getEventCount() > 0) {
                stepListener.setStep(2004);
                HttpRequest2 roller = CalendarSyncHelper.buildRequest("v3/eventbackup.action");
                String jsonResult = sendRequest(roller, backupRequest.toUtf8Bytes(), true);
                LogUtil2.logTagged("LcpCalendarTask", "日程备份返回结果:" + jsonResult);
                // Server reply to the upload, which callers pass on to processBackupResult.
                return new OpResponse(jsonResult);
            } else {
                LogUtil2.logTagged("LcpCalendarTask", "日程没有需要备份的数据");
            }
        } catch (IOException e) {
            Log.d("LcpCalendarTask", "日程备份请求IO异常", e);
            throw e;
        } catch (Exception e) {
            Log.d("LcpCalendarTask", "日程备份请求异常", e);
            throw new SyncException(e);
        }
        // Reached only in the no-event branch; CalendarSyncTask2 treats null as "nothing to
        // upload".
        return null;
    }

    /**
     * 处理服务端返回的日程备份结果；
     * 
     * @param response 日程备份的响应结果
     */
    public SyncResult processBackupResult(OpResponse response) throws SyncException, IOException {
        stepListener.setStep(2005);
        try {
            // CalendarResponseHandler turns the reply into the SyncResult whose resultCode decides
            // whether the revert runs.
            SyncStepFactory respHandler = new CalendarResponseHandler(context, task);
            return respHandler.createSyncTask(response, stepListener);
        } catch (IOException e) {
            Log.d("LcpCalendarTask", "日程处理备份结果IO异常", e);
            throw e;
        } catch (Exception e) {
            Log.d("LcpCalendarTask", "日程处理备份结果异常", e);
            throw new SyncException(e);
        }
    }
}
