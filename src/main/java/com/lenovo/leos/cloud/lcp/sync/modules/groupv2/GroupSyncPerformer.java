/*
 * Synchronises contact group membership with the server, keyed by contact sid and group title
 * rather than by local ids. doWork first loads every local group into the id/title maps, then
 * builds sidToTitles from each contact's membership rows, then runs performSync. In this base
 * class performSync does performBackup (step 3) and then performRestore (steps 4-5); subclasses
 * override it and the collect hooks to choose which sid lists are sent. Both phases post a JSON
 * object with a ct_cg array and throw on a non-zero result. Afterwards a background thread deletes
 * local groups that no contact belongs to.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.groupv2;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.ContactDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.operations.GroupDataOperator;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.ContactCache;
import com.lenovo.leos.cloud.lcp.sync.modules.cache.GroupDataProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.ContactData;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.SyncRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.ContactDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field.Group;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.checksum.ContactChecksumResult;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore.ContactGroupResponseReader;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactBatchOps;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactDaoFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分组同步:备份和恢复的基类
 */
public class GroupSyncPerformer extends AbstractSyncTask {

    /**
     * Supplies the contact-level data (added cids, sync type); groupChecksumResponse supplies the
     * group sid lists (client-diff, server-diff, server-added).
     */
    protected ContactChecksumResult contactChecksumResponse;
    protected ContactChecksumResult groupChecksumResponse;
    /**
     * When null, progress goes to the inherited reportProgress instead of this listener.
     */
    private ProgressListener2 stepListener;

    /**
     * Both stores are created per instance; groupStore is bound to the username read in the
     * constructor.
     */
    private ContactDataOperator contactStore;
    private GroupDataOperator groupStore;

    /**
     * SID与分组标题的映射
     */
    private Map<String, List<String>> sidToTitles;
    /**
     * 本机的分组ID 与 标题的对应关系
     */
    private Map<Integer, String> groupIdToTitle;
    /**
     * Reverse of groupIdToTitle; if two local groups share a title, the one visited last wins.
     * Restore also adds newly inserted groups to both maps so later response bundles reuse them.
     */
    private Map<String, Integer> titleToGroupId;

    /**
     * 构造函数
     *
     * @param stepListener
     * @param contactChecksumResponse
     * @param groupChecksumResponse
     */
    public GroupSyncPerformer(ProgressListener2 stepListener,
                              ContactChecksumResult contactChecksumResponse,
                              ContactChecksumResult groupChecksumResponse) {
        this.stepListener = stepListener;
        this.contactChecksumResponse = contactChecksumResponse;
        this.groupChecksumResponse = groupChecksumResponse;

        String username = getUsername();
        contactStore = ContactDaoFactory.createDao();
        groupStore = new GroupDataProvider(username);

        // The maps start empty and are filled by doWork before performSync, so every collect and
        // apply method depends on that order.
        sidToTitles = new HashMap<String, List<String>>();
        groupIdToTitle = new HashMap<Integer, String>();
        titleToGroupId = new HashMap<String, Integer>();
    }

    /**
     * 同步流程控制
     *
     * @throws SyncException2
     * @throws SyncException
     * @throws IOException
     */
    @Override
    protected void doWork() throws SyncException2, SyncException, IOException {
        // Step 2 maps loading progress to 1-31 percent; see updateProgress.
        setStep(2);

        long loadstart = System.currentTimeMillis();
        // Groups must be loaded first: addGroupTitle resolves each membership row's group id
        // through groupIdToTitle, and rows whose id is not yet mapped get no title.
        loadAllGroups();
        long loadend = System.currentTimeMillis();
        Log.d("DEBUG_TAG", "loadAllGroup:" + (loadend - loadstart));
        loadContactTitles();

        Log.d("DEBUG_TAG", "initSid2Titles:" + (System.currentTimeMillis() - loadend));
        //执行同步
        performSync();

        // Runs after sync, so groups created or emptied by restore are also considered; doWork
        // returns without waiting for the thread.
        if (shouldDeleteEmptyGroups()) {
            loadEmptyGroupsAsync();
        }
    }

    /**
     * Finds empty groups in three passes on a new thread: take every local group, strike out each
     * id that appears in a group membership row, then delete whatever remains. Any Exception or
     * Error is only logged, so a failure here does not reach the caller of doWork.
     */
    private void loadEmptyGroupsAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HashMap<Integer, String> emptyGroupMap = new HashMap<Integer, String>();

                    collectEmptyGroups(emptyGroupMap);
                    removeGroupsWithContacts(emptyGroupMap);
                    deleteEmptyGroups(emptyGroupMap);
                } catch (Exception e) {
                    LogUtil2.logError(e);
                } catch (Error e) {
                    LogUtil2.logError(e);
                }
            }

            // Copies the surviving keys into an int array for a single deleteByIds call; with no
            // empty groups the array has length zero.
            private void deleteEmptyGroups(Map<Integer, String> emptyGroupMap) {
                final Set<Integer> keys = emptyGroupMap.keySet();
                final int[] ids = new int[keys.size()];
                int i = 0;
                for (Integer id : keys) {
                    ids[i++] = id.intValue();
                }
                groupStore.deleteByIds(ids);
            }

            // Visits every group, because the visitor always returns true, and starts by treating
            // each one as empty.
            private void collectEmptyGroups(final Map<Integer, String> emptyGroupMap) {
                groupStore.visitGroups(new GroupDataOperator.GroupVisitor() {
                    @Override
                    public boolean visit(SyncRecord group, final int cur, final int total) {
                        emptyGroupMap.put(group.id, group.sourceId);
                        return true;
                    }
                });
            }

            private void removeGroupsWithContacts(final Map<Integer, String> emptyGroupMap) {
                // Matches group membership rows whose data1 is set; each visited value is read as
                // a group id.
                final String where = "mimetype = ? and data1 is not null ";
                final String[] whereArg = {"vnd.android.cursor.item/group_membership"};
                contactStore.visitContactsQuery(new ContactDataOperator.ContactEntryVisitor() {
                            @Override
                            public boolean visit(ContactData data, final int cur, final int total) {
                                updateProgress(1.0f * cur / total);
                                String groupId = data.value;
                                // Empty or non-numeric values are ignored, so such a row never
                                // saves a group from deletion.
                                if (!TextUtils.isEmpty(groupId)
                                        && TextUtils.isDigitsOnly(groupId)) {
                                    Integer cid = Integer.valueOf(groupId);
                                    emptyGroupMap.remove(cid);
                                }
                                return true;
                            }
                        },
                        where, whereArg, null);
            }
        });
        thread.start();

    }

    /**
     * 执行同步
     *
     * @throws IOException
     * @throws SyncException2
     * @throws SyncException
     */
    protected void performSync() throws IOException, SyncException2, SyncException {
        // The default order backs up local changes before restoring server ones; subclasses
        // replace this with a single phase.
        performBackup();
        performRestore();
    }

    /**
     * 加载所有联系人的分组名称
     */
    private void loadAllGroups() {
        groupStore.visitGroups(new GroupDataOperator.GroupVisitor() {
            @Override
            public boolean visit(SyncRecord group, final int cur, final int total) {
                // sourceId serves as the group's title throughout this class.
                groupIdToTitle.put(group.id, group.sourceId);
                titleToGroupId.put(group.sourceId, group.id);
                // Returns false once isCancelled() reports true. That is the same condition that
                // makes applyRestoreResponse throw CancelException.
                return !isCancelled();
            }
        });
    }

    /**
     * 加载联系人的所在的分组
     */
    private void loadContactTitles() {
        // Every visited entry updates step-2 progress; e.g. entry 50 of 100 reports
        // (int)(0.5*30)+1 = 16.
        contactStore.visitContacts(new ContactDataOperator.ContactEntryVisitor() {
            @Override
            public boolean visit(ContactData data, final int cur, final int total) {
                updateProgress(1.0f * cur / total);
                mapContactToSid(data);
                return true;
            }

        });
    }

    /**
     * 关联联系人和sid
     *
     * @param data
     */
    private void mapContactToSid(ContactData data) {
        // Contacts with no cached sid never enter sidToTitles, so neither backup nor restore sees
        // their local groups.
        String sid = ContactCache.getCachedSid(data.rawContactId, getUsername());
        if (!TextUtils.isEmpty(sid)) {
            addGroupTitle(data, sid);
        }
    }

    /**
     * Appends the title of the group named in data.value to the sid's list. The list is stored
     * only once a non-empty title is found, so a sid whose groups are all unknown or untitled gets
     * no entry and is treated as having no groups.
     */
    private void addGroupTitle(ContactData data, String sid) {
        String groupId = data.value;
        if (!TextUtils.isEmpty(groupId)
                && TextUtils.isDigitsOnly(groupId)) {
            Integer cid = Integer.valueOf(groupId);
            String title = groupIdToTitle.get(cid);
            List<String> titlesBySid = sidToTitles.get(sid);
            if (titlesBySid == null) {
                titlesBySid = new ArrayList<String>();
            }
            if (!TextUtils.isEmpty(title)) {
                titlesBySid.add(title);
                sidToTitles.put(sid, titlesBySid);
            }
        }
    }

    /**
     * 恢复总数与已恢复数
     */
    int restoreCount = 0;
    /**
     * restoreCount is fixed from the request size before the response is read, and restoredCount
     * rises once per response bundle; their ratio drives step-5 progress.
     */
    int restoredCount = 0;

    /**
     * 处理恢复流程
     *
     * @throws SyncException
     * @throws SyncException2
     */
    protected void performRestore() throws IOException, SyncException, SyncException2 {
        // Step 4 covers building and sending the restore request (40-50 percent).
        setStep(4);
        JSONArray allRestoreGroups = new JSONArray();
        //恢复时只要分组不用到联系人的变化数据
        List<Long> sAddIds = groupChecksumResponse.getCgSAddSids();
        // Server-added sids go first, then server-diff sids, then whatever the subclass hook
        // appends; the request lists only sids, and each response bundle carries a sid with its cg
        // titles.
        collectIds(sAddIds, allRestoreGroups);

        List<Long> sDiffIds = groupChecksumResponse.getCgSDiffSids();
        collectIds(sDiffIds, allRestoreGroups);
        collectRestoreGroups(allRestoreGroups);
        // With nothing to ask for, no request is sent and step 5 is never entered.
        if (allRestoreGroups.length() == 0) {
            return;
        }

        restoreCount = allRestoreGroups.length();
        JSONObject backupReq = new JSONObject();
        try {
            backupReq.put("ct_cg", allRestoreGroups);
        } catch (JSONException e1) {
            throw new SyncException(e1);
        }
        final ContactGroupResponseReader groupV2RestoreResponse = sendRestoreRequest(backupReq);

        // Any non-zero result aborts the restore before local groups are touched.
        if (groupV2RestoreResponse.getResult() != 0) {
            throw new SyncException(groupV2RestoreResponse.toString());
        }
        applyRestoreResponse(groupV2RestoreResponse);
    }

    /**
     * 恢复时收集如何恢复的分组信息
     *
     * @param allRestoreGroups
     */
    protected void collectRestoreGroups(JSONArray allRestoreGroups) {
        // Hook for subclasses; the base restore sends only the server-added and server-diff sids.
        ;
    }

    /**
     * 恢复时，应用分组信息
     *
     * @param groupV2RestoreResponse
     * @throws SyncException
     * @throws SyncException2
     */
    private void applyRestoreResponse(final ContactGroupResponseReader groupV2RestoreResponse)
            throws SyncException, SyncException2 {
        // Step 5 maps response handling to 50-100 percent.
        setStep(5);
        // Operations accumulate across all bundles. They are applied once more than 50 are queued
        // inside the loop, and again after the loop.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        groupV2RestoreResponse.accept(new JsonResult.ResultCallback() {
            @Override
            public boolean onResult(Bundle b) {
                // Example: with restoreCount 4, the third bundle reports (int)(0.75*50)+50 = 87.
                restoredCount++;
                updateProgress(1.0f * restoredCount / restoreCount);
                try {
                    String sid = b.getString("sid");
                    List<String> existGroupTitles = new ArrayList<String>();
                    // Works on a copy of the locally known titles, so removing matches below
                    // leaves sidToTitles unchanged. What remains after the loop is the set of
                    // local titles the server no longer lists.
                    if (sidToTitles.get(sid) != null) {
                        existGroupTitles = new ArrayList<String>(sidToTitles.get(sid));
                    }
                    ArrayList<String> serverGroupTitles = b.getStringArrayList("cg");
                    if (serverGroupTitles != null && serverGroupTitles.size() > 0) {
                        for (String title : serverGroupTitles) {
                            try {
                                Integer groupId = titleToGroupId.get(title);
                                // A title with no local group, or one mapped to id 0, creates a
                                // group whose sourceId is the title. Its id comes from the
                                // returned row Uri and is added to both maps.
                                if (groupId == null || groupId == 0) {
                                    SyncRecord group = new SyncRecord();
                                    group.sourceId = title;
                                    Uri groupUri = groupStore.insertGroup(group);
                                    groupId = Integer.valueOf(String.valueOf(ContentUris.parseId(groupUri)));
                                    groupIdToTitle.put(groupId, title);
                                    titleToGroupId.put(title, groupId);
                                }
                                // Example: local [A, B] and server [B, C]: B is dropped from the
                                // leftover list, C gets a membership operation, and A remains for
                                // the pass below.
                                if (existGroupTitles.contains(title)) {
                                    existGroupTitles.remove(title);
                                } else {
                                    //联系人不属于此分组，所以加到分组
                                    queueGroupMembership(ops, sid, groupId);
                                }
                            } catch (Exception e) {
                                // A failure on one title is logged, and the remaining titles are
                                // still processed.
                                LogUtil2.logError(e);
                            }
                        }
                    }

                    // Each leftover title is passed to applyBatchWhere with the raw contact id and
                    // the group id, adding to the same ops list; titles with no known group are
                    // skipped.
                    int rawContactId = ContactCache.getCidBySid(sid, username);
                    for (String deleteTitle : existGroupTitles) {
                        Integer groupId = titleToGroupId.get(deleteTitle);
                        if (groupId != null) {
                            contactStore.applyBatchWhere(ops, String.valueOf(rawContactId), String.valueOf(groupId));
                        }
                    }

                    if (ops.size() > 50) {
                        ContactBatchOps.applyBatch2(context, ops);
                    }
                } catch (SyncException2 c) {
                    // SyncException2 sets result to 201 and Error sets it to 2; later bundles are
                    // still processed unless the task is cancelled.
                    result = 201;
                } catch (Error e) {
                    result = 2;
                }
                // Returning false stops the reader early once the task is cancelled.
                return !isCancelled();
            }

            // Builds a ContactDetail holding only a Group field for the contact's raw id and lets
            // updateDataOps append the matching operations to ops.
            private void queueGroupMembership(List<ContentProviderOperation> ops, String sid, long groupId) {
                ContactDetail c = new ContactDetail();
                c.rawContactId = ContactCache.getCidBySid(sid, username);
                Group group = new Group();
                group.value = groupId;
                c.fields.add(group);
                contactStore.updateDataOps(ops, c);
            }
        });

        // Cancellation is checked before the final flush, so operations still queued at that point
        // are not applied.
        if (isCancelled()) {
            throw new CancelException();
        }

        if (ops.size() > 0) {
            ContactBatchOps.applyBatch2(context, ops);
        }
    }

    /**
     * 发送恢复请求
     *
     * @param backupReq
     * @return
     * @throws IOException
     */
    private ContactGroupResponseReader sendRestoreRequest(JSONObject backupReq) throws IOException {
        ContactGroupResponseReader response = null;
        LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
        final String requestUrl = "v5/categoryrevert.action?ys=true";
        HttpRequest2 roller = new HttpRequest2(ServerAddresses.getPimAddresses(), requestUrl, lenovoId, "pim.service.example");
        // Called during step 4, so this reports (int)(0.8*10)+40 = 48.
        updateProgress(0.8F);
        // The body is the request JSON encoded as UTF-8. An unparsable reply is rethrown as
        // IOException, so callers handle it like a transport failure.
        String json = postData(roller, backupReq.toString().getBytes("UTF-8"), true);
        try {
            response = new ContactGroupResponseReader(json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return response;
    }

    /**
     * 收集Sid
     *
     * @param sAddIds
     * @param allRestoreGroups
     */
    protected void collectIds(List<Long> sAddIds, JSONArray allRestoreGroups) {
        // Null or empty lists add nothing. Each id is appended as-is, with no check for duplicates
        // across calls.
        if (sAddIds != null && !sAddIds.isEmpty()) {
            for (Long sid : sAddIds) {
                allRestoreGroups.put(sid);
            }
        }
    }

    /**
     * 处理备份流程
     *
     * @throws IOException
     * @throws SyncException
     */
    protected void performBackup() throws IOException, SyncException {
        // Step 3 maps backup progress to 30-40 percent.
        setStep(3);
        JSONArray allBackupGroups = new JSONArray();
        long startback = System.currentTimeMillis();
        // Sync type 1 takes the full path: every sid with at least one title is sent, and neither
        // countItems nor the subclass hook is used. Any other type sends only the changed and
        // added contacts.
        if (contactChecksumResponse.getSyncType() == 1) {
            collectTitlesForBackup(allBackupGroups);
        } else {
            // backupTotal must be set before the collect calls, since each of them divides
            // backedUpCount by it.
            backupTotal = countItems();
            List<Long> cDiffList = groupChecksumResponse.getCgCDiffSids();
            collectDiffGroups(cDiffList, allBackupGroups);

            List<Integer> cAddIds = contactChecksumResponse.getCAddCids();
            collectAddedGroups(cAddIds, allBackupGroups);
            collectBackupGroups(allBackupGroups);
        }
        long endback = System.currentTimeMillis();
        Log.d("DEBUG_TAG", "group backupReq:" + (endback - startback));
        // No request is sent when there is nothing to back up, so delete_empty_cg is not sent in
        // that case either.
        if (allBackupGroups.length() == 0) {
            return;
        }
        JSONObject backupReq = new JSONObject();
        try {
            backupReq.put("ct_cg", allBackupGroups);
            // shouldDeleteEmptyGroups always returns true, so this flag is set whenever a request
            // is sent.
            if (shouldDeleteEmptyGroups()) {
                backupReq.put("delete_empty_cg", true);
            }
        } catch (JSONException e1) {
            Log.d("GroupV2SyncPerformer", e1.getMessage());
            throw new SyncException(e1);
        }
        final SyncResponse backupResponse = sendBackupRequest(backupReq);

        // A non-zero result raises SyncException; a zero result needs no further local work.
        if (backupResponse.getResult() != 0) {
            throw new SyncException(backupResponse.toString());
        }
        Log.d("DEBUG_TAG", "group backupResponse:" + (System.currentTimeMillis() - endback));
    }

    /**
     * backedUpCount is shared by collectDiffGroups and collectAddedGroups and is never reset
     * within this class.
     */
    int backupTotal = 0;
    int backedUpCount = 0;

    /**
     * 总计备份个数
     *
     * @return
     */
    protected int countItems() {
        // Sums the two lists the base performBackup walks with progress. Subclasses that add
        // entries through collectBackupGroups and count them need to add those sizes too, or the
        // ratio passes 1.
        return groupChecksumResponse.getCgCDiffSids().size()
                + contactChecksumResponse.getCAddCids().size();
    }

    /**
     * 是否删除空分组
     *
     * @return
     */
    private boolean shouldDeleteEmptyGroups() {
        return true;
    }

    /**
     * Hook for subclasses to append extra sid entries after the client-diff and client-added ones;
     * empty here.
     */
    protected void collectBackupGroups(JSONArray allBackupGroups) {
        ;
    }

    /**
     * 发送备份请求
     *
     * @param backupReq
     * @return
     * @throws IOException
     */
    private SyncResponse sendBackupRequest(JSONObject backupReq) throws IOException {
        SyncResponse response = null;

        // Under step 3 this reports 36, then 38 before the post.
        updateProgress(0.6F);
        LenovoId lenovoId = LcpCore.getInstance().getLenovoId();
        final String requestUrl = "v5/categorybackup.action?ys=true";
        HttpRequest2 roller = new HttpRequest2(ServerAddresses.getPimAddresses(), requestUrl, lenovoId, "pim.service.example");
        updateProgress(0.8F);
        String json = postData(roller, backupReq.toString().getBytes("UTF-8"), true);
        try {
            response = new SyncResponse(json);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return response;
    }

    /**
     * 收集全量时备份的组信息
     *
     * @param allBackupGroups
     */
    private void collectTitlesForBackup(JSONArray allBackupGroups) {
        // Progress counts every map entry, including ones skipped below; e.g. the 2nd of 4 entries
        // reports (int)(0.5*10)+30 = 35.
        Set<Map.Entry<String, List<String>>> entrySet = sidToTitles.entrySet();
        int index = 0;
        int total = entrySet.size();
        for (Map.Entry<String, List<String>> entry : entrySet) {
            index++;
            updateProgress(1.0f * index / total);
            String sid = entry.getKey();
            List<String> groupsTitle = entry.getValue();
            // Entries with no sid or no titles are left out, so contacts without groups are absent
            // from a full backup.
            if (TextUtils.isEmpty(sid) || groupsTitle == null
                    || groupsTitle.size() == 0) {
                continue;
            }
            putSidGroups(allBackupGroups, sid, groupsTitle);
        }
    }

    /**
     * Adds one {sid, cg} object; a JSONException is logged and that sid is left out rather than
     * failing the backup.
     */
    private void putSidGroups(JSONArray allBackupGroups, String sid,
                              List<String> groupsTitle) {
        JSONObject itemGroupReq;
        try {
            itemGroupReq = new JSONObject();
            itemGroupReq.put("sid", sid);
            itemGroupReq.put("cg", new JSONArray(groupsTitle));
            allBackupGroups.put(itemGroupReq);
        } catch (JSONException e) {
            LogUtil2.logError(e);
        }
    }

    /**
     * 本地新增的分组
     *
     * @param cAddIds
     * @param allBackupGroups
     */
    private void collectAddedGroups(List<Integer> cAddIds,
                                    JSONArray allBackupGroups) {
        {
            // Each added contact id counts toward progress even when it is skipped for lacking a
            // cached sid or titles.
            if (cAddIds != null && !cAddIds.isEmpty()) {
                for (Integer cid : cAddIds) {
                    backedUpCount++;
                    updateProgress(1.0f * backedUpCount / backupTotal);
                    String sid = ContactCache.getCachedSid(cid, username);
                    // Only added contacts that belong to at least one titled group are sent.
                    if (!TextUtils.isEmpty(sid) && sidToTitles.get(sid) != null) {
                        putSidGroups(allBackupGroups, sid, sidToTitles.get(sid));
                    }
                }
            }
        }
    }

    /**
     * 收集C与S相差的分组
     *
     * @param cDiffIds
     * @param allBackupGroups
     */
    protected void collectDiffGroups(List<Long> cDiffIds, JSONArray allBackupGroups) {

        // Unlike collectAddedGroups, a changed sid is sent even with no local titles, as an empty
        // cg array, so a contact with no remaining groups is still reported.
        if (cDiffIds != null && !cDiffIds.isEmpty()) {
            for (Long sid : cDiffIds) {
                // Null ids are skipped without counting toward progress.
                if (sid == null) {
                    continue;
                }
                backedUpCount++;
                updateProgress(1.0f * backedUpCount / backupTotal);
                try {
                    JSONObject itemGroupReq = new JSONObject();
                    itemGroupReq.put("sid", sid.toString());
                    // sidToTitles is keyed by the sid's string form, so the Long is converted
                    // before the lookup.
                    List<String> sidTitles = sidToTitles.get(String.valueOf(sid));
                    JSONArray itemTitleJsonArray = new JSONArray();
                    if (sidTitles != null) {
                        itemTitleJsonArray = new JSONArray(sidTitles);
                    }
                    itemGroupReq.put("cg", itemTitleJsonArray);
                    allBackupGroups.put(itemGroupReq);
                } catch (JSONException e) {
                    Log.d("GroupV2SyncPerformer", e.getMessage());
                }
            }
        }
    }

    /**
     * 更新进度
     *
     * @param progress
     */
    public void updateProgress(float progress) {
        // Maps a phase fraction to an overall percentage: step 2 gives 1-31, step 3 gives 30-40,
        // step 4 gives 40-50 and step 5 gives 50-100. Step 1 reports 0, Integer.MAX_VALUE reports
        // 100, and other steps report nothing. The int cast truncates, e.g. 0.99 in step 3 gives
        // 39.
        switch (getStep()) {
            case Integer.MAX_VALUE:
                reportProgress(100);
                break;
            case 1:
                reportProgress(0.0F);
                break;
            case 2:
                reportProgress((int) (progress * 30) + 1);
                break;
            case 3:
                reportProgress((int) (progress * 10) + 30);
                break;
            case 4:
                reportProgress((int) (progress * 10) + 40);
                break;
            case 5:
                reportProgress((int) (progress * 50) + 50);
                break;
            default:
                break;
        }
    }

    @Override
    protected void reportProgress(float current) {
        // The listener always receives a total of 100 and the value truncated to an int.
        if (stepListener == null) {
            super.reportProgress(current);
        } else {
            stepListener.onProgress((int) current, 100, null);
        }
    }

    @Override
    protected void setStep(int progressStep) {
        // Steps only move forward: a lower or equal step is ignored. Before switching, the old
        // step is reported at 1.0 so each phase ends at its upper bound; e.g. going from 3 to 4
        // first reports 40.
        if (progressStep > step) {
            updateProgress(1.0f);
            step = progressStep;
            // For the final step the new step is reported as well, giving 100.
            if (step == Integer.MAX_VALUE) {
                updateProgress(1.0f);
            }
        }
    }

}
