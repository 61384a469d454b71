/*
 * Sends the local group list to the cloud checksum endpoint and parses the diff that comes back.
 * buildTrackType reports progress, builds the request by visiting every local group, posts it and
 * parses the JSON reply. While it visits, a group whose sourceId repeats an earlier one is merged
 * into that earlier group: its membership rows are re-inserted for the earlier group's id and the
 * group itself is deleted. groupSidMap is filled as a side effect for subclasses.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.task;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator.ContactEntryVisitor;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.GroupDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.SyncRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.GroupDataProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDaoFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class ContactGroupSyncTask extends AbstractSyncTask {

    protected int addCount = 0;

    protected int updateCount = 0;

    protected int deleteCount = 0;

    /**
     * Filled while the request is built; maps server sid to local group id, only for non-empty
     * sids, and a repeated sid keeps the last id.
     */
    protected Map<String, Integer> groupSidMap = new HashMap<String, Integer>();
    private ProgressListener2 progressListener6;

    protected ContactDataOperator contactStore = ContactDaoFactory.createDao();
    protected GroupDataOperator groupStore = new GroupDataProvider(getUsername());

    protected SyncDiffResponse buildTrackType() throws IOException {
        SyncDiffResponse trackType = null;
        // Reports 10% before and 20% after the request is built, through reportProgress to the
        // listener.
        reportProgress(0.1f);
        String buzzURL = "v4/checksum.action?ys=true";
        LenovoId session = LcpCore.getInstance().getLenovoId();
        HttpRequest2 bizURIRoller = new HttpRequest2(ServerAddresses.getPimAddresses(), buzzURL, session, "contact.cloud.example");
        SyncRequest mTrackTypeToCloud = buildGroupRequest();
        reportProgress(0.2f);

        String json = postData(bizURIRoller, mTrackTypeToCloud.toBytes(), true);
        try {
            // A JSON parse error is printed and null is returned, so callers must check for null.
            trackType = new SyncDiffResponse(json);// process json response
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return trackType;
    }

    private SyncRequest buildGroupRequest() {
        String deviceId = AppIdentity.getHostName();
        final SyncRequest requestBody = SyncRequest.create(deviceId);
        final Map<String, Integer> existGroupMap = new HashMap<String, Integer>();
        GroupDataOperator.GroupVisitor groupVisitor = new GroupDataOperator.GroupVisitor() {
            @Override
            public boolean visit(SyncRecord group, int index, int count) {
                // Only groups with state 0 and a non-empty sourceId go into the request; a group
                // with an empty sourceId has its dirty flag cleared and is deleted locally, and
                // any other group is skipped.
                if (group.state == 0 && !TextUtils.isEmpty(group.sourceId)) {
                    // groups with a name already seen are merged into the first one
                    if (tryMergeExistingGroup(existGroupMap, group)) {
                    } else {
                        // The first group seen for a sourceId becomes the merge target for later
                        // ones: ids 7 then 9 with the same sourceId give mergeGroup(9, 7).
                        existGroupMap.put(group.sourceId, group.id);
                        String sid = groupStore.getSourceId(group.id);
                        requestBody.addGroup(group.id, sid, group.sourceId);
                        if (sid != null && sid.length() > 0) {
                            groupSidMap.put(sid, group.id);
                        }
                    }
                } else if (TextUtils.isEmpty(group.sourceId)) {
                    groupStore.clearDirty(group.id);
                    groupStore.deleteByIds(new int[] { group.id });
                }
                return true;
            }
        };
        groupStore.visitGroups(groupVisitor);
        return requestBody;
    }

    /**
     * Returns false when no earlier id is recorded for this sourceId, or when the recorded id is
     * 0.
     */
    private boolean tryMergeExistingGroup(Map<String, Integer> groupMap, SyncRecord group) {
        boolean result = false;
        Integer cid = groupMap.get(group.sourceId);
        if (cid != null && cid != 0) {
            mergeGroup(group.id, cid);
            result = true;
        }
        return result;
    }

    /**
     * Each membership row of group id is rewritten to point at cid and queued as an insert, the
     * queue is flushed whenever it holds more than 50 operations, and the delete of group id goes
     * into the final batch.
     */
    private void mergeGroup(int id, int cid) {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        final String targetCid = String.valueOf(cid);
        ContactEntryVisitor entityVisitor = new ContactEntryVisitor() {

            @Override
            public boolean visit(ContactData data, int index, int count) {
                data.value = targetCid;
                ops.add(contactStore.insertOperation(data));
                if (ops.size() > 50) {
                    applyOperations(ops);
                }
                return true;
            }
        };
        // Selects group-membership data rows whose group row id equals id.
        String where = ContactsContract.Data.MIMETYPE + " = ?" + " and " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?";
        String mimetypes[] = new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(id) };

        contactStore.visitContactsQuery(entityVisitor, where, mimetypes, null);
        ops.add(groupStore.deleteOperation(id));
        groupStore.clearDirty(id);

        applyOperations(ops);
    }

    /**
     * Applies the list as one batch on the contacts authority and returns its results, or null
     * when the list is null or empty or the batch throws. The list is cleared on success and on
     * failure, so callers can keep adding to it; a list that is not an ArrayList fails the cast,
     * which the catch logs.
     */
    protected ContentProviderResult[] applyOperations(List<ContentProviderOperation> opts) {
        ContentProviderResult[] results = null;
        if (opts != null && opts.size() > 0) {
            try {
                results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, (ArrayList<ContentProviderOperation>) opts);
                opts.clear();
            } catch (Exception e) {
                LogUtil2.logError(e);
                opts.clear();
            }
        }
        return results;
    }

    @Override
    protected void reportProgress(float progress) {
        if (null != progressListener6) {
            progressListener6.onProgress((int) (100 * progress), 100, null);
        }
    }

    public void setProgressListener(ProgressListener2 stepProgressListener) {
        this.progressListener6 = stepProgressListener;
    }
}
