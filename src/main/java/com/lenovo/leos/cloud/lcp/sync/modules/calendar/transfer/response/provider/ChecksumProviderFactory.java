/*
 * Contract for turning a server diff into the backup upload payload and the restore sid-list
 * payload; EventSyncPlanner implements it, and both methods report step progress through the given
 * listener.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.JsonPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SyncDiffResponse;

public interface ChecksumProviderFactory {

    /**
     * 构建备份请求包.
     *
     * @param syncDiff 差异包
     * @param stepProgressListener 步骤进度监听器.
     */
    JsonPayload createChecksumProvider(SyncDiffResponse syncDiff, ProgressListener2 stepProgressListener) throws Exception;

    /**
     * 构建恢复请求包.
     *
     * @param syncDiff 差异包
     * @param stepProgressListener 步骤进度监听器.
     */
    JsonPayload createRestoreProvider(SyncDiffResponse syncDiff, ProgressListener2 stepProgressListener) throws Exception;

}
