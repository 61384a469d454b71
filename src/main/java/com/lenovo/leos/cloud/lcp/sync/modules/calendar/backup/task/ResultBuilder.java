/*
 * Contract for a step that executes a JsonPayload request with a progress listener and returns
 * SyncCounts.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.support.SyncCounts;

public interface ResultBuilder {

    SyncCounts execute(JsonPayload req,ProgressListener2 listener);

}
