/*
 * Progress listener that can also be told which numbered step is running.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.subtask.progress;

public interface StepListener extends SubStepListener {
    void setStep(int currentStep);
}
