/*
 * Restores server group assignments onto local contacts without uploading anything: performSync
 * runs only performRestore. The request lists the server-added and server-diff sids from the base
 * class. collectRestoreGroups then appends the client-diff sids, so contacts changed locally also
 * receive the server's groups.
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
 * 分组全量恢复
 *
 */
public class GroupRestorePerformer extends GroupSyncPerformer {
    /**
     * 构造函数
     *
     * @param stepListener
     * @param contactChecksumResponse
     * @param groupChecksumResponse
     */
    public GroupRestorePerformer(ProgressListener2 stepListener,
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
        // A sid present in more than one list is appended once per list; nothing here removes
        // duplicates.
        collectIds(sAddIds, allRestoreGroups);
    }

    /**
     * 总恢复组数确定
     *
     * @return
     */
    @Override
    protected int countItems() {
        // The sum equals the number of ids the restore request carries when all three lists are
        // non-null and share no sid.
        return groupChecksumResponse.getCgCDiffSids().size() //C端被修改的数据
                + groupChecksumResponse.getCgSDiffSids().size() //S端被修改的数据
                + groupChecksumResponse.getCgSAddSids().size();//S端新增的数据
    }
}
