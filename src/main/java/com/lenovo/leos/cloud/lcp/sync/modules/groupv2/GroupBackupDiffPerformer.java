/*
 * Runs only the backup half of group sync: performSync calls performBackup alone, so server group
 * lists are never applied to local contacts here. The collectBackupGroups hook appends the
 * server-side changed sids after the client-diff and client-added entries that the base class
 * gathers. countItems is widened to match, so backup progress covers all three lists.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.groupv2;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ContactChecksumResult;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;

/**
 * 分组增量备份
 *
 */
public class GroupBackupDiffPerformer extends GroupSyncPerformer {

    /**
     * 构造函数
     *
     * @param stepListener
     * @param contactChecksumResponse
     * @param groupChecksumResponse
     */
    public GroupBackupDiffPerformer(ProgressListener2 stepListener,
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
        // Each of these sids is sent with the device's current titles for it, or with an empty cg
        // array when none are known.
        List<Long> sDiffList = groupChecksumResponse.getCgSDiffSids();
        collectDiffGroups(sDiffList, allBackupGroups);
    }

    /**
     * 计算全部备份的个数
     *
     * @return
     */
    @Override
    protected int countItems() {
        // Includes the S-diff list because collectDiffGroups also counts those sids toward
        // backedUpCount.
        return groupChecksumResponse.getCgCDiffSids().size()
                + contactChecksumResponse.getCAddCids().size()
                + groupChecksumResponse.getCgSDiffSids().size();
    }
}
