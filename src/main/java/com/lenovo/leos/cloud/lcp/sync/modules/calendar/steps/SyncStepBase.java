/*
 * Base for calendar sync steps. It is tied to the owning task, which must also implement
 * CalendarRequestSender, and sends that task both progress and posted request bytes. Subclasses
 * get the task, user name, application context and their own StepListener.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.subtask.progress.StepListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;

import java.io.IOException;

public abstract class SyncStepBase<C, S, R> implements ProgressListener2 {

    protected Context context;

    private CalendarRequestSender parentTask;
    protected StepListener stepListener;
    protected SyncTask task;
    protected String username;

    public SyncStepBase(SyncTask task, String username, StepListener subTaskStepListener) {
        this.task = task;
        this.context = ContextUtil.getContext();

        assert (context != null);

        this.username = username;
        // The cast throws ClassCastException if the task does not implement CalendarRequestSender,
        // so only such tasks can own a step.
        this.parentTask = (CalendarRequestSender) task;
        this.stepListener = subTaskStepListener;
    }

    @Override
    public boolean onProgress(int cur, int total, Bundle resultBundle) {
        // Progress goes to the parent task's onProgress, not to stepListener, so the parent's
        // current state decides the band.
        return this.parentTask.onProgress(cur, total, resultBundle);
    }

    protected String sendRequest(UriRoller roller, byte[] data, boolean isGzip) throws IOException {
        // The third argument is passed straight through as postBytes's discard flag.
        return this.parentTask.postBytes(roller, data, isGzip);
    }

}
