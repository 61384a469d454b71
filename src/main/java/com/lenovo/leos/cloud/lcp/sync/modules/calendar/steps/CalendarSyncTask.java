/*
 * Provides the shared driver for calendar backup and restore. doWork runs buildTrackType,
 * loadTaskParams, initAccount and syncCalendar in that order, and runs syncSubEvents only if the
 * calendar stage left result at 0. It then stores the server version when that version is
 * positive. A finally block always persists the id mappings and runs finishTask, which records the
 * sync time on success and moves progress to 100. Each setState call maps the outer state to a
 * progress band. The CalendarRequestSender methods hand requests to the HTTP helpers inherited
 * from AbstractSyncTask.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps;

import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.tracking.RootCauseHolder;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.cache.CalendarMappingCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.checksum.CalendarSyncHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.CidMapping;
import com.lenovo.leos.cloud.lcp.sync.modules.subtask.progress.SubStepListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ResultCodes;

import java.io.IOException;

import org.apache.http.HttpResponse;

import org.apache.http.entity.mime.MultipartEntity;

public abstract class CalendarSyncTask extends AbstractSyncTask implements SubStepListener,
        CalendarRequestSender {
    /**
     * Holds whatever loadTaskParams returned; it is merged into every progress bundle.
     */
    private Bundle resultBundle;
    /**
     * Set by subclasses after the calendar stage; these counts feed the progress bundle and the
     * change number used in tracking.
     */
    protected int addCount = 0;
    protected int updateCount = 0;
    protected int deleteCount = 0;

    public CalendarSyncTask(SyncDataType taskId) {
        super(taskId);
    }

    @Override
    public boolean onProgress(int cur, int total, Bundle params) {
        float progress = 0.0f;
        if (total > 0) {
            progress = (float) cur / (float) total;
        }
        // The bands are: 1 → 0, 1001 → 0–20, 1002 → 20–45, 1003 → 45–80, 1004 → 80–95, 10000 →
        // 100. For example, step 1003 with cur 1 and total 2 gives 45 + (int)(35 × 0.5) = 62.
        // Other steps report nothing.
        switch (this.step) {
            case 1:
                this.reportProgress(0.0f);
                break;
            case 1001:
                this.reportProgress((float) (int) (20.0f * progress));
                break;
            case 1002:
                this.reportProgress((float) (20 + (int) (25.0f * progress)));
                break;
            case 1003:
                this.reportProgress((float) (45 + (int) (35.0f * progress)));
                break;
            case 1004:
                this.reportProgress((float) (80 + (int) (15.0f * progress)));
                break;
            case 10000:
                this.reportProgress(100.0f);
                break;
        }
        return false;
    }

    @Override
    public Bundle buildProgressBundle() {
        Bundle bundle = super.buildProgressBundle();
        bundle.putInt("countOfAdd", this.addCount);
        bundle.putInt("countOfUpdate", this.updateCount);
        bundle.putInt("countOfDel", this.deleteCount);
        if (resultBundle != null) {
            // Merged after the counts, so any matching keys in resultBundle replace the count
            // values.
            bundle.putAll(resultBundle);
        }
        return bundle;
    }

    @Override
    public HttpResponse execute(UriRoller uriRoller) throws IOException {
        return this.fetchResponse(uriRoller);
    }

    @Override
    public String postBytes(UriRoller uriRoller, byte[] postData, boolean discard)
            throws IOException {
        return this.postData(uriRoller, postData, discard);
    }

    @Override
    public String sendRequest(UriRoller uriRoller, MultipartEntity request) throws IOException {
        return this.sendEntity(uriRoller, request);
    }

    @Override
    protected void doWork() throws SyncException, IOException, SyncException2 {
        long startTime = System.currentTimeMillis();
        try {
            this.buildTrackType();
            LogUtil2.logTagged("LcpCalendarTask", "===>开始同步生日和提醒");

            this.resultBundle = this.loadTaskParams();
            LogUtil2.logTagged("LcpCalendarTask", "===>初始化日历calendar帐号");
            this.initAccount();

            LogUtil2.logTagged("LcpCalendarTask", "===>开始同步日程");
            this.syncCalendar();
            // A failed or cancelled calendar stage (result not 0) skips sub-events, but the
            // version fetch below still runs.
            if (result == 0) {
                LogUtil2.logTagged("LcpCalendarTask", "===>开始同步子事件");
                this.syncSubEvents();
            }

            int newVersion = CalendarSyncHelper.fetchVersion();
            if (newVersion > 0)
                Prefs.putInt("version", newVersion);
            LogUtil2.logTagged("LcpCalendarTask", "===>保存同步后云端version=" + newVersion);

        } finally {
            // Runs even when a stage throws, so mappings are saved and progress reaches 100 before
            // the exception propagates.
            this.saveMappings();
            this.finishTask();
            long delta = System.currentTimeMillis() - startTime;
            // Integer division truncates, so a 1999 ms run logs as 1 second.
            Log.d("LcpCalendarTask", "===>同步日历结束，耗时:" + delta / 1000 + "秒");
        }
    }

    private void saveMappings() {
        // A failed save is only logged, and CidMapping is cleared either way.
        try {
            CalendarMappingCache
                    .saveCache();
            LogUtil2.logTagged("LcpCalendarTask", "===>保存cid、sid对应关系");
        } catch (Exception ex) {
            Log.e("LcpCalendarTask", "日程私有数据持久化失败");
        }

        CidMapping.clearMappings();
    }

    public void setState(int state) {
        // Sets the step, then reports progress 0 of 1, which puts the bar at the start of the new
        // state's band.
        super.setStep(state);
        this.onProgress(0, 1, null);
    }

    protected void buildTrackType() {
        getUsername();
        setState(1);
    }

    protected void finishTask() {

        // The last sync time is stored only when ResultCodes treats the result as success.
        if (ResultCodes.isSuccess(result)) {
            long timeInMillis = System.currentTimeMillis();
            LogUtil2.logTagged(
                    "LcpCalendarTask", "记录成功同步时间：" + timeInMillis);
            Prefs.putLong("LAST_CALENDAR_SYNC_TIME", timeInMillis);
        }
        setState(10000);
    }

    @Override
    protected boolean shouldTrack() {
        return true;
    }

    @Override
    protected int getChangeNumber() {
        // For example, 3 adds, 1 update and 2 deletes give 6.
        return addCount + updateCount + deleteCount;
    }

    @Override
    public void reportTaskResult() {
        String rootDescription = RootCauseHolder.getRootDescription();
        // Sends the result, time cost, change count and the recorded root-cause description to the
        // tracking service.
        LcpCore.getInstance().getTrackService().trackWithError(trackType, getResult(), (int) getTimeCost(), getChangeNumber(), "", rootDescription);
    }

    protected abstract Bundle loadTaskParams() throws ServerException, CancelException, IOException, SyncException;
    protected abstract void initAccount() throws SyncException2;

    protected abstract void syncCalendar() throws ServerException, CancelException, IOException, SyncException;

    protected abstract void syncSubEvents() throws ServerException, CancelException, IOException, SyncException;

}
