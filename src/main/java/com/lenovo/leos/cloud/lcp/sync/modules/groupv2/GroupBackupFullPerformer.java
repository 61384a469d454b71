/*
 * Performs a group backup with no restore, since performSync runs only performBackup. When the
 * contact checksum's sync type is 1, the base class sends every known sid with its titles and
 * these hooks are not used. Otherwise collectBackupGroups appends the server-side changed sids
 * after the client-diff and client-added entries.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.groupv2;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ContactChecksumResult;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

/**
 * 分组全量备份
 *
 */
public class GroupBackupFullPerformer extends GroupSyncPerformer {

    /**
     * 构造函数
     *
     * @param stepListener
     * @param contactChecksumResponse
     * @param groupChecksumResponse
     */
    public GroupBackupFullPerformer(ProgressListener2 stepListener,
                                    ContactChecksumResult contactChecksumResponse,
                                    ContactChecksumResult groupChecksumResponse) {
        super(stepListener, contactChecksumResponse, groupChecksumResponse);
    }

    @Override
    protected void performSync() throws IOException, SyncException {
        performBackup();
    }

    /**
     * 收集S端被修改的分组
     *
     * @param allBackupGroups
     */
    @Override
    protected void collectBackupGroups(JSONArray allBackupGroups) {
        List<Long> sDiffList = groupChecksumResponse.getCgSDiffSids();
        collectDiffGroups(sDiffList, allBackupGroups);
    }

    /**
     * 总计个数
     *
     * @return
     */
    @Override
    protected int countItems() {
        // The sum matches every entry the collect methods count, so the ratio stays within 0..1.
        // For example, 2+1+2 gives 5 steps, each adding 2 points in the 30-40 band: the first
        // reports (int)(0.2*10)+30 = 32.
        return groupChecksumResponse.getCgCDiffSids().size()
                + contactChecksumResponse.getCAddCids().size()
                + groupChecksumResponse.getCgSDiffSids().size();
    }

}
