/*
 * Restores server group assignments without separate full or incremental handling: performSync
 * runs only performRestore. Its request holds the server-added and server-diff sids plus the
 * client-diff sids from collectRestoreGroups. countItems is not overridden, so the base count of
 * client-diff and client-added contacts remains; in the shown code it only feeds backup progress,
 * which this class never runs.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.groupv2;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ContactChecksumResult;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

/**
 * 不区分全量还是增量
 *
 */
public class GroupRestoreSimplePerformer extends GroupSyncPerformer {

    /**
     * 构造函数
     *
     * @param stepListener
     * @param contactChecksumResponse
     * @param groupChecksumResponse
     */
    public GroupRestoreSimplePerformer(ProgressListener2 stepListener,
                                       ContactChecksumResult contactChecksumResponse,
                                       ContactChecksumResult groupChecksumResponse) {
        super(stepListener, contactChecksumResponse, groupChecksumResponse);
    }

    /**
     * 处理同步流程
     *
     * @throws IOException
     * @throws SyncException2
     * @throws SyncException
     */
    @Override
    protected void performSync() throws IOException, SyncException2, SyncException {
        performRestore();
    }

    @Override
    protected void collectRestoreGroups(JSONArray allRestoreGroups) {
        //恢复时只要分组不用到联系人的变化数据
        List<Long> sAddIds = groupChecksumResponse.getCgCDiffSids();
        collectIds(sAddIds, allRestoreGroups);
    }
}
