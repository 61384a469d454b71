/*
 * Adds no methods to ProgressListener2; StepListener builds on it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.subtask.progress;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;

public interface SubStepListener extends ProgressListener2 {
}
