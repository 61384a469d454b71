/*
 * Turns the server's checksum comparison for the "partevent" category into the next request.
 * createChecksumProvider builds an upload payload: CAdd pairs add the local event with that cid,
 * CDiff pairs queue the locally mapped event as an update under its sid, CDelete pairs queue their
 * sid for deletion, and duplicate pairs only refresh the mapping cache. createRestoreProvider
 * collects the sids of SAdd and SDiff pairs into a sid list, refreshes mappings for duplicates,
 * and deletes the local rows of SDelete pairs at once. Each entry point resets the shared progress
 * counters and reloads all local events before running its phases in a fixed order.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.CidMapping;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.cache.CalendarMappingCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.JsonPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SidListPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SourceEventUploadPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.SyncDiffResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProviderFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;

import java.util.List;

import org.json.JSONException;

public class CalendarSyncRequestBuilder implements ChecksumProviderFactory {

    private Context context = ContextUtil.getContext();
    private CalendarDao calendarDb;
    private SyncTask superTask;
    /**
     * Local events loaded by whichever create method ran last; findEventByCid searches this list,
     * so it must be loaded before any visitor runs.
     */
    private List<Event> events;
    /**
     * Total and running index for progress, shared by all phases of one create call.
     */
    private int totalCount;
    private int processedCount;
    /**
     * Host id read at construction and used as the key for every mapping-cache change here.
     */
    private String userId;

    public CalendarSyncRequestBuilder( Context context, SyncTask superTask) {
        assert (context != null);
        this.calendarDb = new CalendarDaoImpl();
        this.superTask = superTask;
        this.userId = AppIdentity.getHostId();
    }

    /**
     * Linear scan of the loaded events by row id; a null cid or no match returns null, and the
     * caller then skips that pair.
     */
    private Event findEventByCid(Long cid) {
        if (cid != null) {
            for (Event event : events) {
                if (cid.equals(event.getRowId())) {
                    return event;
                }
            }
        }
        return null;
    }

    @Override
    public JsonPayload createChecksumProvider(SyncDiffResponse checksumResp, final ProgressListener2 progressListener)
                    throws Exception {
        // One payload collects adds, updates and deletes from three separate passes.
        final SourceEventUploadPayload backupRequest = new SourceEventUploadPayload();
        int addCount = checksumResp.countCAdd("partevent");
        int sameCount = checksumResp.countDup("partevent");
        int diffCount = checksumResp.countCDiff("partevent");
        int deleteCount = checksumResp.countCDelete("partevent");
        // The total covers all four categories, so with 2 adds, 3 duplicates, 1 diff and 0
        // deletes, progress runs from 0/6 to 5/6 across the phases in the order below.
        totalCount = addCount + diffCount + deleteCount + sameCount;
        processedCount = 0;
        // 读取所有事件
        events = calendarDb.listAllEntries();
        // 更新增加的事件（Local->→Server）
        collectAddedEvents(checksumResp, progressListener, backupRequest);
        // 分别更新时间戳不同的事件
        updateLocalMappings(checksumResp, progressListener);
        // Every phase is called even after a cancel; each later visitor then returns false at its
        // first pair.
        collectDifferentEvents(checksumResp, progressListener, backupRequest);
        collectDeletedEvents(checksumResp, progressListener, backupRequest);
        return backupRequest;
    }

    private void collectAddedEvents( SyncDiffResponse checksumResp, final ProgressListener2 progressListener,
                    final SourceEventUploadPayload backupRequest) {
        checksumResp.forEachCAdd("partevent", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                // 当作添加事件来处理
                Event event = findEventByCid(cid);

                // A cid with no loaded local event is skipped but still counted toward progress.
                if (event != null) {
                    try {
                        backupRequest.addEvent(event);
                    } catch (JSONException e) {
                        // A JSON failure drops just this event from the request; progress and the
                        // cancel check still follow.
                        e.printStackTrace();
                    }
                }

                progressListener.onProgress(processedCount++, totalCount, null);

                return !superTask.isCancelled();
            }
        });
    }

    /**
     * Duplicate pairs add nothing to the request; they only store the cid-to-sid mapping for this
     * user.
     */
    private void updateLocalMappings( SyncDiffResponse checksumResp, final ProgressListener2 progressListener) {
        checksumResp.forEachDup("partevent", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {

                // 更新映射表
                CalendarMappingCache.putSidMapping(userId, cid, sid);
                progressListener.onProgress(processedCount++, totalCount, null);
                return !superTask.isCancelled();
            }
        });
    }

    private void collectDifferentEvents( SyncDiffResponse checksumResp, final ProgressListener2 progressListener,
                    final SourceEventUploadPayload backupRequest) {
        checksumResp.forEachCDiff("partevent", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                // 更新操作，根据sid 找到cid ，然后更新自己的值
                Long events_id = CidMapping.getCidBySid(sid);
                // The local row is found through CidMapping from the sid, not from the cid the
                // pair carries; if no loaded event has that id, the pair is skipped.
                Event event = findEventByCid(events_id);

                if (event != null) {
                    try {
                        backupRequest.addUpdate(sid, event);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                progressListener.onProgress(processedCount++, totalCount, null);

                return !superTask.isCancelled();
            }
        });
    }

    private void collectDeletedEvents( SyncDiffResponse checksumResp, final ProgressListener2 progressListener,
                    final SourceEventUploadPayload backupRequest) {
        checksumResp.forEachCDelete("partevent", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                try {
                    // Only the sid is sent for a delete; errors are logged, and the pair still
                    // counts toward progress.
                    backupRequest.addDelete(sid);
                } catch (Exception e) {
                    LogUtil2.logError(e);
                }
                progressListener.onProgress(processedCount++, totalCount, null);
                return !superTask.isCancelled();
            }
        });
    }

    @Override
    public JsonPayload createRestoreProvider(SyncDiffResponse checksumResp, final ProgressListener2 progressListener)
                    throws Exception {
        final SidListPayload restoreRequest = new SidListPayload();
        int sameCount = checksumResp.countDup("partevent");
        int diffCount = checksumResp.countSDiff("partevent");
        int deleteCount = checksumResp.countSDelete("partevent");
        int addCount = checksumResp.countSAdd("partevent");
        // 统计还原总的数量
        totalCount = sameCount + diffCount + deleteCount + addCount;
        processedCount = 0;

        // 读取所有事件
        events = calendarDb.listAllEntries();
        // SAdd sids are queued first, then mappings are refreshed, then SDiff sids are queued,
        // then SDelete rows are removed locally, all against one shared progress count.
        applyRestoreAdds(checksumResp, progressListener, restoreRequest);
        storeMappings(checksumResp, progressListener, restoreRequest);
        applyRestoreUpdates(checksumResp, progressListener, restoreRequest);
        applyRestoreDeletes(checksumResp, progressListener, restoreRequest);
        return restoreRequest;
    }

    private void storeMappings( SyncDiffResponse checksumResp, final ProgressListener2 progressListener,
                    final SidListPayload restoreRequest) {
        checksumResp.forEachDup("partevent", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                // 更新映射表
                CalendarMappingCache.putSidMapping(userId, cid, sid);
                progressListener.onProgress(processedCount++, totalCount, null);

                return !superTask.isCancelled();
            }
        });
    }

    private void applyRestoreUpdates( SyncDiffResponse checksumResp, final ProgressListener2 progressListener,
                    final SidListPayload restoreRequest) {
        checksumResp.forEachSDiff("partevent", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                // Only the sid is requested; the local row is not touched here.
                restoreRequest.addSid(sid);
                progressListener.onProgress(processedCount++, totalCount, null);

                return !superTask.isCancelled();
            }
        });
    }

    private void applyRestoreDeletes( SyncDiffResponse checksumResp, final ProgressListener2 progressListener,
                    final SidListPayload restoreRequest) {
        checksumResp.forEachSDelete("partevent", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                // Unlike the other restore phases, this one changes the local calendar at once:
                // the row mapped to the sid is deleted and its mapping removed for this user.
                Long events_id = CidMapping.getCidBySid(sid);
                calendarDb.deleteEntry(events_id);
                // 删除内部映射
                CalendarMappingCache.removeSidMapping(userId, events_id);
                progressListener.onProgress(processedCount++, totalCount, null);

                return !superTask.isCancelled();
            }
        });
    }

    private void applyRestoreAdds( SyncDiffResponse checksumResp, final ProgressListener2 progressListener,
                    final SidListPayload restoreRequest) {
        checksumResp.forEachSAdd("partevent", new SyncDiffResponse.IdPairVisitor() {
            @Override
            public boolean visit(Long cid, Long sid) {
                // Only the sid is queued; this phase writes nothing locally.
                restoreRequest.addSid(sid);
                progressListener.onProgress(processedCount++, totalCount, null);

                return !superTask.isCancelled();
            }
        });
    }
}
