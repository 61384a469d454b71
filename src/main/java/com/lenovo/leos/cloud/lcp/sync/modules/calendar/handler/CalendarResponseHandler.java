/*
 * Applies the server's answers for calendar sync to local state. createSyncTask reads the
 * operation result for each event and keeps the user's cid-to-sid mapping cache in step, counting
 * adds, updates and deletes into a SyncResult. createRestoreTask writes each event from an event
 * list response into the local calendar. It updates the row whose id CidMapping gives for the
 * event's sid, or else inserts a new row and maps it. Both act only when the response result code
 * is 0, and both visitors return false once the task is cancelled.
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
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.EventListResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.JsonPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.OpResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.SyncStepFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.SyncResult;

public class CalendarResponseHandler implements SyncStepFactory {

    private Context context = ContextUtil.getContext();
    private CalendarDao calendarDb;
    private SyncTask superTask;
    /**
     * Host id captured at construction; every mapping-cache write and removal in this class is
     * keyed by it.
     */
    private String userId;

    public CalendarResponseHandler(Context context, SyncTask superTask) {
        assert (context != null);
        this.calendarDb = new CalendarDaoImpl();
        this.superTask = superTask;
        this.userId = AppIdentity.getHostId();
    }

    @Override
    public SyncResult createSyncTask(JsonPayload response, final ProgressListener2 progressListener) throws Exception {

        final SyncResult result = new SyncResult();
        // The cast requires the caller to pass an OpResponse; any other payload type throws
        // ClassCastException.
        OpResponse eventResponse = (OpResponse) response;
        result.resultCode = eventResponse.getResult();

        // A non-zero result code is returned as is, without visiting any event.
        if (result.resultCode == 0) {

            eventResponse.forEachEvent(new OpResponse.OpVisitor() {

                @Override
                public boolean visit(Long cid, Long sid, String op) {

                    // 根据操作标志来处理本地数据

                    if ("add".equals(op)) {
                        result.addCount++;

                        CalendarMappingCache.putSidMapping(userId, cid, sid);
                        LogUtil2.logDebug("LcpCalendarTask", "新增本地和云端的对应关系：cid=" + cid + "-sid=" + sid);
                    } else if ("update".equals(op)) {
                        result.updateCount++;
                        LogUtil2.logDebug("LcpCalendarTask", "更新本地 :cid=" + cid);

                    } else {
                        // Any op other than add or update, including null, is counted as a delete.
                        result.deleteCount++;

                        // The mapping removed is looked up from the sid through CidMapping, not
                        // taken from the cid passed in.
                        CalendarMappingCache.removeSidMapping(userId, CidMapping.getCidBySid(sid));
                        LogUtil2.logDebug("LcpCalendarTask", "删除本地Event :cid=" + cid);

                    }

                    // The visitor's return value is the negation of superTask.isCancelled(), checked
                    // after each event.
                    return !superTask.isCancelled();
                }
            });

        }
        return result;
    }

    @Override
    public SyncResult createRestoreTask(JsonPayload response, final ProgressListener2 progressListener) throws Exception {

        // 备份完成后，利用event返回的id更新本地的状态（合并）

        final SyncResult result = new SyncResult();
        final EventListResponse mainEventResponse = (EventListResponse) response;
        result.resultCode = mainEventResponse.getResult();
        if (result.resultCode == 0) {
            mainEventResponse.forEachEvent(calendarDb, new EventListResponse.EventVisitor() {
                @Override
                public boolean visit( final Event event) {

                    // 查看本地是否已经存在
                    final Event mappingEvent = event;
                    // Any exception while writing one event is logged and sets code 2 on the whole
                    // result, and the visitor still returns its cancel check normally.
                    try {

                        // 根据sid获取cid
                        Long cid = CidMapping.getCidBySid(mappingEvent.getSid());

                        // 获取本地cid
                        if (cid != null && cid > 0) {
                            // 将事件的rowid设置为本地的rowid
                            event.setRowId(cid);
                            // 写库
                            calendarDb.updateEntry(mappingEvent);

                            // The event's row id was replaced with the mapped cid just above, so
                            // updateEntry writes to that existing local row.
                            result.updateCount++;
                            LogUtil2.logDebug("LcpCalendarTask", "更新本地 :cid=" + cid);
                        } else {

                            // Reached when CidMapping gives no positive cid for the event's sid;
                            // the new row id is mapped to the sid only when it is non-negative.
                            Long rowID = calendarDb.insertEntry(mappingEvent);

                            if (rowID >= 0) {
                                // 记录映射关系
                                CalendarMappingCache.putSidMapping(userId, rowID, mappingEvent.getSid());
                            }
                            LogUtil2.logDebug("LcpCalendarTask", "新增日程项 cid：" + cid + "-sid:" + mappingEvent.getSid());

                            result.addCount++;
                        }

                    } catch (Exception e) {
                        LogUtil2.logError(e);
                        result.resultCode = 2;
                    }

                    // Cancellation is checked after each event, once it has been written or has
                    // failed.
                    return !superTask.isCancelled();
                }
            });
        }
        return result;
    }
}
