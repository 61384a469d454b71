/*
 * Backs up contact groups in two rounds: first it gets a checksum diff from buildTrackType, then
 * it posts a group request, built from that diff and the local groupStore, to the category backup
 * endpoint. doWork runs the steps in order and reports progress at 0.4, 0.6 and 0.8. A step runs
 * only while the inherited result field says nothing has failed. The server's reply for each group
 * is written back into groupStore and counted as an add, update or delete, and then one batch is
 * applied that holds the operation from purgeDeletedOperation.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup;

import android.content.ContentProviderOperation;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.SyncRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.task.ContactGroupSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup.GroupSyncReader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup.GroupSyncRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class GroupBackupTask extends ContactGroupSyncTask {

    @Override
    protected void doWork() throws IOException {
        // requestChecksum writes 699 or -2 into result when it fails, so the second round runs
        // only when result is still 0.
        SyncDiffResponse checksumResponse = requestChecksum();
        reportProgress(0.4f);
        if(result == 0) {
            setProblemResolver(checksumResponse);
        }
    }

    /**
     * A null reader means either that there were no groups to send (result was forced to 0) or
     * that the JSON could not be parsed (result is -2); in both cases no operations are applied. A
     * server code of 2 maps to 699 and any other non-zero code maps to -2.
     */
    private void setProblemResolver(SyncDiffResponse checksumResponse)
            throws IOException {
        GroupSyncReader backupResonse = requestBackupList(checksumResponse);
        reportProgress(0.8f);
        if(backupResonse != null) {
            if(backupResonse.getResult() != 0) {
                if(backupResonse.getResult() == 2) {
                    result = 699;
                } else {
                    result = -2;
                }
            } else {
                applyServerOperations(backupResonse);
            }
        }
    }

    /**
     * A null diff maps to -2, a server code of 2 maps to 699 and any other non-zero code maps to
     * -2. The diff is returned even when it failed, so callers must check result before using it.
     */
    private SyncDiffResponse requestChecksum() throws IOException {
        SyncDiffResponse checksumResponse = buildTrackType();
        if(checksumResponse == null) {
            result = -2;
        } else if(checksumResponse.getResult() != 0) {
            if(checksumResponse.getResult() == 2) {
                result = 699;
            } else {
                result = -2;
            }
        }
        return checksumResponse;
    }

    private GroupSyncReader requestBackupList(SyncDiffResponse checksumBody) throws IOException {
        String requestUrl = "v4/categorybackup.action?ys=true";
        LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
        HttpRequest2 roller = new HttpRequest2(ServerAddresses.getPimAddresses(), requestUrl, lenovoId, "addressbook.sync.example");
        GroupSyncRequest requestBody = buildRequestBody(checksumBody); //生成数据给服务器，后上传
        GroupSyncReader response = null;
        // With nothing to send, no request is made, result is set to 0 and null is returned.
        if(!requestBody.hasGroups()) {
            result = 0;
        } else {
            reportProgress(0.6f);
            String respJson = postData(roller, requestBody.toBytes(), true);
            try {
                // On a parse failure response stays null and result becomes -2, so the caller
                // skips applying operations.
                response = new GroupSyncReader(respJson);
            } catch (JSONException e) {
                e.printStackTrace();
                result = -2;
            }
        }
        return response;
    }

    /**
     * Each group change is written straight into groupStore inside the callback. The ops batch
     * never gets those changes; it only receives the purge operation added after the walk.
     */
    private void applyServerOperations(GroupSyncReader backupResonse) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        backupResonse.accept(new JsonResult.ResultCallback() {

            @Override
            public boolean onResult(Bundle bundle) {
                String op = bundle.getString("op");
                if("delete".equals(op)) {
                    deleteCount ++;
                    // For a delete, the local group's dirty flag is cleared.
                    groupStore.clearDirty(bundle.getInt("cid"));
                } else if("update".equals(op)) {
                    updateCount ++;
                    // Both updates and adds store the server's numeric sid, as text, as the source
                    // id of the local cid.
                    groupStore.setSourceId(bundle.getInt("cid"), String.valueOf(bundle.getLong("sid")));
                } else if("add".equals(op)) {
                    addCount ++;
                    groupStore.setSourceId(bundle.getInt("cid"), String.valueOf(bundle.getLong("sid")));
                }
                // Every visitor callback in this class returns !isCancelled(), so the walker sees
                // the task's enabled state after each item.
                return !isCancelled();
            }


        });
        // This runs after the walk whether or not the task was cancelled during it.
        ops.add(groupStore.purgeDeletedOperation());        
        applyOperations(ops);
    }

    //生成请求数据
    private GroupSyncRequest buildRequestBody(SyncDiffResponse checksumBody) {
        // The order matters: collectGroupUpdates writes server source ids into groupStore before
        // addChangedGroups and addDeletedGroups read from it.
        String deviceId = AppIdentity.getHostName();
        GroupSyncRequest requestBody = new GroupSyncRequest(deviceId);
        addLocalGroups(requestBody, checksumBody);
        collectGroupUpdates(checksumBody);
        addChangedGroups(requestBody, checksumBody);
        addDeletedGroups(requestBody);
        return requestBody;
    }

    /**
     * The id list starts with "-1" so each cid can be appended with a leading comma and the list
     * is never empty. For example, adds for cids 5 and 9 give "-1,5,9".
     */
    private void addLocalGroups(GroupSyncRequest requestBody, SyncDiffResponse checksumBody) {
        final StringBuilder builder = new StringBuilder();
        builder.append("-1");
        checksumBody.visitGroupCidAdds(new JsonResult.ResultCallback() {
            @Override
            public boolean onResult(Bundle bundle) {
                int groupCid = bundle.getInt("cid");
                builder.append(',').append(groupCid);
                return !isCancelled();
            }
        });
        // Server deletes come keyed by sid. groupSidMap turns each sid into a local cid, and sids
        // with no local entry are skipped.
        checksumBody.visitGroupSidDeletes(new JsonResult.ResultCallback() {
            @Override
            public boolean onResult(Bundle bundle) {
                String groupSid = bundle.getString("sid");
                Integer cid = groupSidMap.get(groupSid);
                if(cid != null) {
                    builder.append(',').append(groupSidMap.get(groupSid));
                }
                return !isCancelled();
            }
        });
        // Local groups are queried and added only when isCancelled() returns false.
        if(!isCancelled()) {
            // The comma-joined string is passed whole to queryByIds, and every row it returns is
            // added with its id and sourceId.
            List<SyncRecord> groupList = groupStore.queryByIds(builder.toString());
            for(SyncRecord group: groupList) {
                requestBody.addGroup(group.id, group.sourceId);
            }
        }
    }

    /**
     * For each duplicate that the diff reports, the server sid is stored as the source id of the
     * matching local cid.
     */
    private void collectGroupUpdates(SyncDiffResponse checksumBody) {
        checksumBody.visitGroupDuplicates(new JsonResult.ResultCallback() {
            @Override
            public boolean onResult(Bundle bundle) {
                groupStore.setSourceId(bundle.getInt("cid"), String.valueOf(bundle.getString("sid")));
                return !isCancelled();
            }
        });
    }

    /**
     * Groups named in the diff are found by mapping each sid through groupSidMap, in the same way
     * as addLocalGroups. They are then sent as updates carrying their stored checksum.
     */
    private void addChangedGroups(GroupSyncRequest requestBody, SyncDiffResponse checksumBody) {
        final StringBuilder builder = new StringBuilder();
        builder.append("-1");
        checksumBody.visitGroupDiffs(new JsonResult.ResultCallback() {
            @Override
            public boolean onResult(Bundle bundle) {
                String groupSid = bundle.getString("sid");
                Integer cid = groupSidMap.get(groupSid);
                if(cid != null) {
                    builder.append(',').append(groupSidMap.get(groupSid));
                }
                return !isCancelled();
            }
        });
        List<SyncRecord> groupList = groupStore.queryByIds(builder.toString());
        for(SyncRecord group: groupList) {
            // A null checksum is sent as null. A non-null checksum is parsed with Long.valueOf,
            // which throws NumberFormatException on non-numeric text.
            requestBody.updateGroup(group.id, group.checksum == null? null: Long.valueOf(group.checksum), group.sourceId);
        }
    }

    /**
     * Each locally deleted row whose source id groupStore can give is sent as a delete, with that
     * id parsed as a long. Rows without a source id are left out of the request.
     */
    private void addDeletedGroups(GroupSyncRequest requestBody) {
        List<SyncRecord> deletedGroups = groupStore.queryDeleted();
        for(SyncRecord group: deletedGroups) {
            String sid = groupStore.getSourceId(group.id);
            if(sid != null) {
                requestBody.deleteGroup(Long.valueOf(sid), group.sourceId);
            }
        }
    }
}
