/*
 * Turns calendar server responses into SyncResult counts and local id-mapping changes, one method
 * for backup replies and one for restore replies. createSyncTask walks the per-event operations of
 * a LegacyOpResponse, counting adds, updates and everything else as deletes, and keeps the cid/sid
 * cache under userId in step with them. createRestoreTask walks an EventListResponse2 and writes
 * each event into the local calendar through calendarDao, updating the row when its server id
 * already maps to a local id and inserting it otherwise. Both visitors return false once superTask
 * is cancelled.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.cache.CalendarMappingCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.CidMapping;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.EventListResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.EventListResponse2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.JsonPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.LegacyOpResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.OpResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.SyncStepFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.change.SyncResult;

public class CalendarResponseHandler2 implements SyncStepFactory {

    private Context context;
    private CalendarDao calendarDao;
    private SyncTask superTask;
    private String userId;

    public CalendarResponseHandler2(Context context, SyncTask superTask) {
        assert context != null;
        // The field takes the application context from ContextUtil, and the context argument is
        // only asserted non-null.
        this.context = ContextUtil.getContext();
        this.calendarDao = new CalendarDaoImpl();
        this.superTask = superTask;
        // Every mapping cache write in both methods is keyed by this host id.
        this.userId = AppIdentity.getHostId();
    }

    @Override
    public SyncResult createSyncTask(final JsonPayload response, ProgressListener2 stepProgressListener)
            throws Exception {

        final SyncResult result = new SyncResult();

        // The cast requires a LegacyOpResponse; any other payload type throws ClassCastException
        // before any counting.
        LegacyOpResponse eventResponse = (LegacyOpResponse) response;
        result.resultCode = eventResponse.getResult();
        // A non-zero server code skips the walk, so the caller gets that code with all counts at
        // zero.
        if (result.resultCode == 0) {
            OpResponse.OpVisitor visitor = new OpResponse.OpVisitor() {

                @Override
                public boolean visit(Long cid, Long sid, String op) {
                    if ("add".equals(op)) {
                        result.addCount++;
                        CalendarMappingCache.putSidMapping(userId, cid, sid);
                    } else if ("update".equals(op)) {
                        result.updateCount++;
                    } else {
                        result.deleteCount++;
                        CalendarMappingCache.removeSidMapping(userId, CidMapping.getCidBySid(sid));
                    }
                    // Returns true to keep visiting and false once the owning task reports
                    // cancellation.
                    if (!superTask.isCancelled())
                        return true;
                    else
                        return false;
                }

            };
            eventResponse.forEachEvent(visitor);
        }
        return result;
    }

    @Override
    public SyncResult createRestoreTask(final JsonPayload response, ProgressListener2 stepProgressListener) throws Exception {
        final SyncResult result = new SyncResult();
        // Cast to EventListResponse2; another payload type throws ClassCastException.
        EventListResponse2 subEventRestoreResponse = (EventListResponse2) response;
        result.resultCode = subEventRestoreResponse.getResult();
        if (result.resultCode == 0) {
            subEventRestoreResponse.forEachEvent(new EventListResponse.EventVisitor() {

                @Override
                public boolean visit(Event event) {
                    try {
                        // A null or non-positive local id means the event has no local row yet, so
                        // it is inserted rather than updated.
                        Long cid = CidMapping.getCidBySid(event.getSid());
                        if (cid != null && cid > 0) {
                            event.setRowId(cid);
                            calendarDao.updateEntry(event);
                            result.updateCount++;
                        } else {
                            Long _id = calendarDao.insertEntry(event);
                            // A negative insert id stores no mapping, but the event is still
                            // counted in addCount.
                            if (_id >= 0) {
                                CalendarMappingCache.putSidMapping(userId, _id, event.getSid());
                            }
                            result.addCount++;
                        }
                    } catch (Exception ex) {
                        Log.d("SubEventSyncResponseHandler", ex.getMessage());
                        // A failure on one event sets code 2 but does not stop the walk. Later
                        // successful events never reset the code.
                        result.resultCode = 2;
                    }
                    if (!superTask.isCancelled())
                        return true;
                    else
                        return false;
                }
            });
        }
        return result;
    }
}
