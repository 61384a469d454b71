/*
 * Runs calendar sync as phases that override CalendarSyncTask, each first marked with a step code.
 * Those phases load task parameters through SupportCalendarTask (1001), load calendars (1002),
 * sync events (1003) and sync sub-events (1004). syncCalendar posts one combined
 * event-and-calendar checksum and keeps the returned SyncDiffResponse in checksumResponse. It then
 * backs up local changes and, only when the backup result code is 0, requests and applies the
 * server's revert list. syncSubEvents reads checksumResponse, which only syncCalendar sets, so it
 * needs syncCalendar to have run first. StepProgressMapper folds sub-step codes 2001–2008 into one
 * 0–100 progress scale.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.checksum.CalendarSyncHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.support.SupportCalendarTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.ChecksumPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.EventListResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.EventListResponse2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.LegacyOpResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.OpResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.CalendarChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler.EventChecksumProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.backup.CalendarBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.backup.PartEventBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.subtask.progress.BaseStepTask;
import com.lenovo.leos.cloud.lcp.sync.modules.subtask.calendar.EventSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType.SyncTaskType;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.SyncResult;

import java.io.IOException;

/**
 * 日程同步任务
 */
public class CalendarSyncTask2 extends CalendarSyncTask {

    /**
     * Diff from the checksum request in syncCalendar; syncSubEvents uses it both to check for
     * "partevent" changes and to drive its backup and revert requests.
     */
    private SyncDiffResponse checksumResponse;

    public CalendarSyncTask2(SyncTaskType taskID) {
        super(taskID);
    }

    @Override
    protected Bundle loadTaskParams() throws ServerException, CancelException, IOException,
            SyncException {
        setStep(1001);
        // The support step runs to completion before its progress bundle is returned as the task
        // parameters.
        SupportCalendarTask syncStep = new SupportCalendarTask(this, problemResolver);
        syncStep.execute();
        return syncStep.buildProgressBundle();
    }

    @Override
    protected void initAccount() throws SyncException2 {
        setStep(1002);
        CalendarManager.loadCalendars();
    }

    @Override
    protected void syncCalendar() throws IOException, SyncException {
        setStep(1003);
        // One mapper is shared by the backup and restore steps, so the step codes they set drive a
        // single progress scale.
        StepProgressMapper mEventStepListener2 = new StepProgressMapper(this);
        CalendarBackupStep mEventBackupStep = null;
        com.lenovo.leos.cloud.lcp.sync.modules.subtask.calendar.CalendarSyncTask mEventRestoreStep = null;
        mEventBackupStep = new CalendarBackupStep(this, username, mEventStepListener2);
        mEventRestoreStep = new com.lenovo.leos.cloud.lcp.sync.modules.subtask.calendar.CalendarSyncTask(this, username, mEventStepListener2);
        // The checksum has to come first because both the backup and the revert requests are built
        // from this diff.
        checksumResponse = saveMappings();
        SyncResult mEventBackupResult = null;
        OpResponse mResponse = mEventBackupStep.requestBackup(checksumResponse);
        // requestBackup returns null when no events need uploading; result code is then 1 if
        // cancelled, else 0, so the revert still runs when there was nothing to send.
        if (mResponse != null) {
            mEventBackupResult = mEventBackupStep.processBackupResult(mResponse);
        } else {
            mEventBackupResult = new SyncResult();
            mEventBackupResult.resultCode = isCancelled() ? 1 : 0;
        }
        // Any non-zero backup code skips the revert entirely and becomes the task result.
        if (mEventBackupResult.resultCode == 0) {
            EventListResponse mEventRestoreListResponse = mEventRestoreStep
                    .requestRevert(checksumResponse);
            // A null revert list is handled like the null backup case, overwriting the code with 1
            // if cancelled or 0 otherwise.
            if (mEventRestoreListResponse != null) {
                mEventRestoreStep.handleRevertResponse(mEventRestoreListResponse);
            } else {
                mEventBackupResult.resultCode = isCancelled() ? 1 : 0;
            }
        }
        // The result comes only from the backup code or the null-revert override;
        // handleRevertResponse does not change it.
        result = mEventBackupResult.resultCode;
    }

    @Override
    protected void syncSubEvents() throws IOException, SyncException {
        setStep(1004);
        StepProgressMapper mPartEventStepListener2 = new StepProgressMapper(this);
        PartEventBackupStep mPartEventBackupStep = null;
        EventSyncTask mPartEventRestoreStep = null;
        mPartEventBackupStep = new PartEventBackupStep(this, username, mPartEventStepListener2);
        mPartEventRestoreStep = new EventSyncTask(this, username, mPartEventStepListener2);
        // When the diff reports no "partevent" changes, no requests are sent and the result is 0.
        if (checksumResponse.hasChanges("partevent")) {
            LegacyOpResponse mPartResponse = mPartEventBackupStep
                    .requestPartBackup(checksumResponse);
            SyncResult mPartEventBackupResult = null;
            if (mPartResponse != null) {
                mPartEventBackupResult = mPartEventBackupStep.processPartBackupResult(mPartResponse);
            } else {
                mPartEventBackupResult = new SyncResult();
                mPartEventBackupResult.resultCode = isCancelled() ? 1 : 0;
            }
            if (mPartEventBackupResult.resultCode == 0) {
                EventListResponse2 mPartEventRestoreListResponse = mPartEventRestoreStep
                        .requestRevert(checksumResponse);
                if (mPartEventRestoreListResponse != null) {
                    mPartEventRestoreStep.handleRevertResponse(mPartEventRestoreListResponse);
                } else {
                    mPartEventBackupResult.resultCode = isCancelled() ? 1 : 0;
                }
            }
            // Same rule as syncCalendar: the part backup code, possibly overwritten by the
            // null-revert case.
            result = mPartEventBackupResult.resultCode;
        } else {
            LogUtil2.logTagged("LcpCalendarTask", "子事件没有需要同步的数据");
            result = 0;
        }
    }

    /**
     * Builds a single ChecksumPayload by passing it first through the event checksum provider and
     * then the calendar one; each call returns the updated payload that the next call receives. It
     * posts the payload's UTF-8 bytes to v3/checksum.action and parses the reply into a
     * SyncDiffResponse.
     */
    private SyncDiffResponse saveMappings() throws SyncException, IOException {
        try {
            ChecksumProvider checksumBuilder1 = new EventChecksumProvider(this);
            ChecksumProvider checksumBuilder2 = new CalendarChecksumBuilder(this);
            StepProgressMapper mTaskListener = new StepProgressMapper(this);
            ChecksumPayload request = new ChecksumPayload();
            request = checksumBuilder1.buildChecksum(mTaskListener, request);
            request = checksumBuilder2.buildChecksum(mTaskListener, request);
            LogUtil2.logTagged("LcpCalendarTask", "日程checksum请求");
            HttpRequest2 roller = CalendarSyncHelper.buildRequest("v3/checksum.action");
            String responseStr = this.postData(roller, request.toUtf8Bytes(), true);
            SyncDiffResponse response = new SyncDiffResponse(responseStr);
            return response;
        } catch (Exception e) {
            Log.d("LcpCalendarTask", "日程checksum出错:", e);
            throw new SyncException(e);
        }
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_CALENDAR_SYNC_DEFAULT_FINISH";
    }

    /**
     * Listener handed to the backup and restore steps; it turns their per-step progress into an
     * overall percentage chosen by the current step code.
     */
    class StepProgressMapper extends BaseStepTask {

        public StepProgressMapper(ProgressListener2 stepProgressListener) {
            super(stepProgressListener);
        }

        /**
         * The fraction is current/total, or 0 when total is 0 or less. Each code 2001–2008 owns a
         * band. For example, step 2004 at 3 of 4 gives 0.75, (int)(25*0.75) = 18, and 18 + 35 =
         * 53. Other codes report nothing, and the method always returns false.
         */
        @Override
        public boolean onProgress(int current, int total, Bundle progressParams) {
            float progress = 0f;
            if (total > 0) {
                progress = ((float) current) / ((float) total);
            }
            switch (getStep()) {
            case 2001:
                // The cast truncates after scaling, so a band's upper bound is reached only when
                // current equals total.
                reportProgress((int) (0 + 5 * progress));
                break;// 0-5
            case 2002:
                reportProgress((int) (25 * progress) + 5);
                break;// 5-30
            case 2003:
                reportProgress((int) (5 * progress) + 30);
                break;// 30-35
            case 2004:
                reportProgress((int) (25 * progress) + 35);
                break;// 35-60
            case 2005:
                reportProgress((int) (5 * progress) + 60);
                break;// 60-65
            case 2006:
                reportProgress((int) (5 * progress) + 65);
                break;// 65-70
            case 2007:
                reportProgress((int) (25 * progress) + 70);
                break;// 70-95
            case 2008:
                reportProgress((int) (5 * progress) + 95);
                break;// 95-100
            }
            return false;
        }
    }
}
