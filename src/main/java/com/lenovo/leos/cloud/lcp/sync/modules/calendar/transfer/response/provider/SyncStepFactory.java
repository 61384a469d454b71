package com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.JsonPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.SyncResult;

/**
 * 同步步骤工厂.
 */
public interface SyncStepFactory {

    /**
     * 创建同步任务
     */
    SyncResult createSyncTask(JsonPayload transferRequestJson, ProgressListener2 stepProgressListener) throws Exception;


    /**
     * 创建恢复任务
     */
    SyncResult createRestoreTask(JsonPayload transferRequestJson, ProgressListener2 stepProgressListener) throws Exception;
}
