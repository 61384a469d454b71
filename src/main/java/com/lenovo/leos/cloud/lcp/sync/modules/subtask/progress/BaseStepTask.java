/*
 * Base step listener that remembers the current step code and forwards percentage progress to a
 * wrapped ProgressListener2, leaving onProgress to subclasses.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.subtask.progress;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;

public abstract class BaseStepTask implements StepListener {
    protected int step;
    protected ProgressListener2 progressListener;

    public BaseStepTask(ProgressListener2 stepProgressListener) {
        this.progressListener = stepProgressListener;
    }

    public int getStep() {
        return step;
    }

    @Override
    public void setStep(int currentStep) {
        this.step = currentStep;
        // Every step change calls onProgress(0, 1, null), so subclasses hear about it at once.
        onProgress(0, 1, null);
    }

    public void reportProgress(int current) {
        // A null listener makes this a no-op; current is read against 100, so 40 reports 40 of
        // 100.
        if (progressListener != null)
            progressListener.onProgress(current, 100, null);
    }

    @Override
    public abstract boolean onProgress(int status, int progress, Bundle bundle);
}
