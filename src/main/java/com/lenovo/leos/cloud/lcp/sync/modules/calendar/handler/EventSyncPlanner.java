/*
 * Turns a server diff for the "event" type into request payloads for both sync directions. The
 * backup path puts locally added events into the upload payload and locally changed events in as
 * updates keyed by sid. It also lists locally deleted sids and records duplicate cid-sid pairs in
 * CalendarMappingCache. The restore path collects the server sids to fetch, records duplicate
 * mappings, and deletes local events that the server has removed. Both entry points reset the
 * shared progress counters and the local event snapshot before visiting, so calls on one instance
 * must not overlap.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.cache.CalendarMappingCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.CidMapping;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.EventUploadPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.JsonPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SidListPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProviderFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;

import java.util.List;

import org.json.JSONException;

/**
 * 同步任务计划生成器
 */
public class EventSyncPlanner implements ChecksumProviderFactory {

    /**
     * Only isCancelled() is read, after each visited id pair, to decide whether to keep going.
     */
    private SyncTask task;
    /**
     * The context comes from ContextUtil; the constructor argument is only asserted and never
     * stored.
     */
    private Context context = ContextUtil.getContext();

    /**
     * Used as the account key for every CalendarMappingCache write and removal.
     */
    private String accountKey; // 用户的AccountKey
    private CalendarDao eventStore;

    /**
     * Both counters cover all phases of a single create call and are reset at its start.
     */
    private int totalSteps; // 任务总数量
    private int doneSteps; // 当前完成的任务

    /**
     * Re-read at the start of each create call; findLocalEvent scans it linearly.
     */
    private List<Event> localEvents; // 本地事件表的快照副本

    public EventSyncPlanner(Context context, SyncTask superTask) {
        // Java assertions are disabled by default, so this check usually does nothing.
        assert context != null;

        this.eventStore = new CalendarDaoImpl();
        this.task = superTask;
        this.accountKey = AppIdentity.getHostId();
    }

    /**
     * 按cid查找本地已知的事件.
     */
    private Event findLocalEvent(Long cid) {
        // A null cid, or one missing from the snapshot, returns null; each lookup costs one pass
        // over the list.
        if (cid != null) {
            for (Event entry : localEvents) {
                if (cid.equals(entry.getRowId())) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * The phase order fixes the order of entries in the payload; every visited pair advances
     * progress, even when nothing is added.
     */
    @Override
    public JsonPayload createChecksumProvider(SyncDiffResponse syncDiff, final ProgressListener2 stepProgressListener) throws Exception {
        final EventUploadPayload backupRequest = new EventUploadPayload();

        // 子任务总数量
        int cAddSize = syncDiff.countCAdd("event");
        int dupSize = syncDiff.countDup("event");
        int cDiffSize = syncDiff.countCDiff("event");
        int cDelSize = syncDiff.countCDelete("event");
        // For example, 2 adds, 1 duplicate, 3 diffs and 0 deletes give 6 steps, reported as 0
        // through 5.
        this.totalSteps = cAddSize + cDelSize + cDiffSize + dupSize;
        this.doneSteps = 0;
        // Taken before any phase runs, so lookups see the event table as it was at the start.
        this.localEvents = eventStore.listAllEntries();

        addBackupEvents(syncDiff, stepProgressListener, backupRequest);

        deleteLocalEvents(syncDiff, stepProgressListener);

        updateBackupEvents(syncDiff, stepProgressListener, backupRequest);

        removeBackupEvents(syncDiff, stepProgressListener, backupRequest);

        return backupRequest;
    }

    /**
     * 1. 添加备份数据.
     */
    private void addBackupEvents(
            SyncDiffResponse syncDiff, final ProgressListener2 stepProgressListener, final EventUploadPayload backupRequest) {
        // LOCAL ADD
        syncDiff.forEachCAdd("event", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                // A cid that is not in the snapshot is skipped silently.
                Event event = findLocalEvent(cid);
                if (event != null) {
                    try {
                        backupRequest.addEvent(event);
                    } catch (JSONException e) {
                        // A JSON failure drops only this event; the traversal continues.
                        e.printStackTrace();
                    }
                }
                // Returning false after the cancel check asks the traversal to stop.
                stepProgressListener.onProgress(doneSteps++, totalSteps, null);

                // 定义了如果任务被停止的行为
                return !task.isCancelled();
            }
        });
    }

    /**
     * 2. 记录重复项的cid-sid映射.
     */
    private void deleteLocalEvents(SyncDiffResponse syncDiff, final ProgressListener2 stepProgressListener) {
        syncDiff.forEachDup("event", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                // Only the mapping is written; no local event is touched.
                CalendarMappingCache.putSidMapping(accountKey, cid, sid);

                stepProgressListener.onProgress(doneSteps++, totalSteps, null);

                // 定义了如果任务被停止的行为
                return !task.isCancelled();
            }
        });
    }

    /**
     * 3. 更新备份数据.
     */
    private void updateBackupEvents(SyncDiffResponse syncDiff, final ProgressListener2 stepProgressListener,
                                    final EventUploadPayload backupRequest) {
        syncDiff.forEachCDiff("event", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                // The cid argument is ignored; the cid is looked up from the sid through
                // CidMapping, which EventChecksumProvider fills for positive sids.
                Event event = findLocalEvent(CidMapping.getCidBySid(sid));
                if (event != null) {
                    try {
                        // The update is keyed by the server sid, not the local row id.
                        backupRequest.addUpdate(sid, event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                stepProgressListener.onProgress(doneSteps++, totalSteps, null);

                // 定义了如果任务被停止的行为
                return !task.isCancelled();
            }
        });
    }

    /**
     * 4. 备份删除的情况("已知的删除的sid列表").
     */
    private void removeBackupEvents(SyncDiffResponse syncDiff, final ProgressListener2 stepProgressListener,
                                    final EventUploadPayload backupRequest) {
        syncDiff.forEachCDelete("event", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                try {
                    // Only the sid is sent for a delete; any failure is logged and the pair is
                    // counted anyway.
                    backupRequest.addDelete(sid);
                } catch (Exception e) {
                    LogUtil2.logError(e);
                }
                stepProgressListener.onProgress(doneSteps++, totalSteps, null);

                // 定义了如果任务被停止的行为
                return !task.isCancelled();
            }
        });
    }

    @Override
    public JsonPayload createRestoreProvider(SyncDiffResponse syncDiff, final ProgressListener2 stepProgressListener) throws Exception {
        // A plain sid list; both the diff phase and the add phase append to it.
        final SidListPayload restoreRequest = new SidListPayload();

        // 子任务总数量
        int dupSize = syncDiff.countDup("event");
        int sDiffSize = syncDiff.countSDiff("event");
        int sDelSize = syncDiff.countSDelete("event");
        int sAddSize = syncDiff.countSAdd("event");
        // Same counting scheme as the backup path, using the server-side categories.
        this.totalSteps = dupSize + sDiffSize + sDelSize + sAddSize;
        this.doneSteps = 0;
        this.localEvents = eventStore.listAllEntries();

        // 1. 记录重复项的cid-sid映射.
        this.deleteLocalCache(syncDiff, stepProgressListener);

        // 2. 请求服务端有差异的事件.
        this.restoreAdds(syncDiff, stepProgressListener, restoreRequest);

        // 3. 删除服务端已删除的本地事件及映射.
        this.restoreDeletes(syncDiff, stepProgressListener);

        // 4. 请求服务端新增的事件.
        this.restoreUpdates(syncDiff, stepProgressListener, restoreRequest);

        return restoreRequest;
    }

    /**
     * Same cid-sid recording as the backup path's duplicate phase.
     */
    private void deleteLocalCache(SyncDiffResponse syncDiff, final ProgressListener2 stepProgressListener) {
        syncDiff.forEachDup("event", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                CalendarMappingCache.putSidMapping(accountKey, cid, sid);

                stepProgressListener.onProgress(doneSteps++, totalSteps, null);

                // 定义了如果任务被停止的行为
                return !task.isCancelled();
            }
        });
    }

    /**
     * Sids whose server copy differs are requested in full.
     */
    private void restoreAdds(SyncDiffResponse syncDiff, final ProgressListener2 stepProgressListener, final SidListPayload restoreRequest) {
        syncDiff.forEachSDiff("event", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                // Sids are appended in visit order.
                restoreRequest.addSid(sid);
                stepProgressListener.onProgress(doneSteps++, totalSteps, null);

                // 定义了如果任务被停止的行为
                return !task.isCancelled();
            }
        });
    }

    private void restoreDeletes(SyncDiffResponse syncDiff, final ProgressListener2 stepProgressListener) {
        syncDiff.forEachSDelete("event", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {

                // delete event and cid-sid mapping
                Long eventCid = CidMapping.getCidBySid(sid);
                // The local row is found through CidMapping, so that map must already hold this
                // sid.
                eventStore.deleteEntry(eventCid);
                // The cached mapping is removed under the same account key used when it was
                // written.
                CalendarMappingCache.removeSidMapping(accountKey, eventCid);

                stepProgressListener.onProgress(doneSteps++, totalSteps, null);

                // 定义了如果任务被停止的行为
                return !task.isCancelled();
            }
        });
    }

    private void restoreUpdates(SyncDiffResponse syncDiff, final ProgressListener2 stepProgressListener, final SidListPayload restoreRequest) {
        // Newly added server sids land in the same list, after the diff sids.
        syncDiff.forEachSAdd("event", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {

                // request details with sid
                restoreRequest.addSid(sid);

                stepProgressListener.onProgress(doneSteps++, totalSteps, null);

                // 定义了如果任务被停止的行为
                return !task.isCancelled();
            }
        });
    }
}
