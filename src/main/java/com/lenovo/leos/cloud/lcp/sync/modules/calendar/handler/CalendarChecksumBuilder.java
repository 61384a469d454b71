/*
 * Computes a checksum for each local calendar event that has an original id and collects them into
 * a ChecksumPayload, together with the event's row id and sid and a stored version number.
 * buildChecksum walks the rows returned by the calendar DAO and reports progress for each row. It
 * stops early on cancellation and records each positive sid against its row id in CidMapping.
 * buildEventChecksum turns one event into a single labelled text key, including sorted attendee
 * and reminder summaries. It then hashes the key's bytes with MD5 followed by CRC32.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.CidMapping;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.cache.CalendarMappingCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.ChecksumPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class CalendarChecksumBuilder implements ChecksumProvider {

    private Context context = ContextUtil.getContext();
    private CalendarDao calendarDb;
    private SyncTask superTask;
    /**
     * Progress total and next progress index; both are reset at the start of every non-empty run.
     */
    private int eventCount;
    private int currSum; //当前读取到的event个数

    /**
     * A second DAO, used only to look up the entry stored under an event's original id; that
     * entry's start time becomes the srctime part of the key.
     */
    private CalendarDao cloudDb;

    public CalendarChecksumBuilder( SyncTask superTask) {
        assert (context != null);
        this.calendarDb = new CalendarDaoImpl();
        this.superTask = superTask;
        cloudDb = new CalendarDaoImpl();
    }

    @Override
    public ChecksumPayload buildChecksum( ProgressListener2 progressListener) throws JSONException {
        return buildChecksum(progressListener, null);
    }

    @Override
    public ChecksumPayload buildChecksum(final ProgressListener2 progressListener, ChecksumPayload checksumPayload)
                    throws JSONException {
        if (checksumPayload == null) {
            checksumPayload = new ChecksumPayload();
        }
        checksumPayload.getPartEvents();

        // Checksums are appended in the order the DAO returns the events.
        List<Event> events = calendarDb.listAllEntries();

        // With a null or empty list the loop is skipped, but the version below is still set.
        if ((events != null) && (events.size() > 0)) {
            eventCount = events.size();
            currSum = 0;

            for (Event event : events) {

                // Progress is reported before the skip and cancel checks, so skipped events still
                // advance it; with 3 events the calls are 0/3, 1/3 and 2/3.
                progressListener.onProgress(currSum++, eventCount, null);
                // 没有原始id的事件不进行处理
                String originalId = event.getOriginalId();
                // This check also keeps null and empty ids away from the Long.parseLong calls in
                // buildEventChecksum; a non-empty but non-numeric id still throws
                // NumberFormatException.
                if (TextUtils.isEmpty(originalId)) {
                    continue;
                }
                // 如果备份操作被停止，则不再继续处理
                if (superTask.isCancelled()) {
                    // The loop ends at the first event for which superTask.isCancelled() is true;
                    // entries already added stay in the payload.
                    break;
                }
                // 构建校验码
                String checksum = buildEventChecksum(event);
                // 添加到校验码中
                checksumPayload.addPartEvent(event.getRowId(), event.getSid(), checksum);

                // Only positive sids are mapped to the local row id; events with a null or
                // non-positive sid still get a checksum entry.
                if (event.getSid() != null && event.getSid() > 0) {
                    CidMapping.putMapping(event.getSid(), event.getRowId());
                }

            }
        }

        if (!checksumPayload.hasPartEvents()) {
            checksumPayload.getPartEventCount();

        }

        // The version comes from the int preference "version", defaulting to 0 when it is absent.
        int calendarVersion = Prefs.getInt("version", 0);

        checksumPayload.setVersion(calendarVersion);

        return checksumPayload;
    }

    /**
     * 构建event对象的校验码
     */
    private String buildEventChecksum( Event event) {

        // Each field is written as label:value with no separator between fields, so changing the
        // order or any label changes every checksum.
        StringBuilder key = new StringBuilder();

        // The sid comes from the mapping cache, keyed by host id and by the original id parsed as
        // a long; an unmapped id gives an empty srcid value.
        Object sidObj = CalendarMappingCache.getSidMapping(AppIdentity.getHostId(),
                        Long.valueOf(Long.parseLong(event.getOriginalId())));
        // srctime is the start time of the entry cloudDb finds under the original id, or empty
        // when there is no entry or it has no start.
        Event cloudEvent = cloudDb.findEntry(Long.valueOf(Long.parseLong(event.getOriginalId())));
        String cloudUpdateTime = "";
        if (cloudEvent != null && cloudEvent.getDtStart() != null) {
            cloudUpdateTime = cloudEvent.getDtStart() + "";
        }
        key.append("srcid:" + (null == sidObj ? "" : sidObj));
        key.append("srctime:" + cloudUpdateTime);
        key.append("title:" + (event.getTitle() == null ? "" : event.getTitle()));
        key.append("location:" + (event.getEventLocation() == null ? "" : event.getEventLocation()));
        key.append("desc:" + (event.getDescription() == null ? "" : event.getDescription()));
        key.append("start:" + (event.getDtStart() == null ? "" : event.getDtStart()));
        key.append("end:" + (event.getDtEnd() == null ? "" : event.getDtEnd()));
        key.append("duration:" + (event.getDuration() == null ? "" : event.getDuration()));
        // Null numeric fields fall back to fixed defaults (0 for access level and availability, 1
        // for attendee data and status), so a null hashes the same as that default.
        key.append("access_level:" + (event.getAccessLevel() == null ? 0 : event.getAccessLevel()));
        key.append("availability:" + (event.getAvailability() == null ? 0 : event.getAvailability()));
        key.append("has_attendee_data:" + (event.getHasAttendeeData() == null ? 1 : event.getHasAttendeeData()));
        key.append("eventStatus:" + (event.getEventStatus() == null ? 1 : event.getEventStatus()));
        key.append("organizer:" + (event.getOrganizer() == null ? "" : event.getOrganizer()));
        List<Attendee> attendees = event.getAttendees();
        // A null attendee list adds nothing, while an empty list adds "attend:[]", so the two give
        // different checksums.
        if (attendees != null) {
            key.append(buildAttendeesSummary(attendees));
        }
        List<Reminder> reminders = event.getReminders();
        if (reminders != null) {
            key.append(buildRemindersSummary(reminders));
        }
        byte[] bytes;
        try {
            bytes = key.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = key.toString().getBytes();
        }

        // The result is the MD5 string followed directly by the CRC32 string, both computed over
        // the same bytes.
        String md5 = ChecksumUtils.md5(bytes);
        String crc32 = ChecksumUtils.crc32(bytes);
        return md5 + crc32;
    }

    private String buildAttendeesSummary(List<Attendee> attendees) {
        List<String> attendeeString = new ArrayList<String>();
        for (Attendee attendee : attendees) {
            String summary = "n:" + (attendee.getAttendeeName() == null ? "" : attendee.getAttendeeName());
            summary += "e:" + (attendee.getAttendeeEmail() == null ? "" : attendee.getAttendeeEmail());
            summary += "s:" + (attendee.getAttendeeStatus() == null ? "" : attendee.getAttendeeStatus());
            summary += "r:" + (attendee.getAttendeeRelationship() == null ? "" : attendee.getAttendeeRelationship());
            summary += "t:" + (attendee.getAttendeeType() == null ? "" : attendee.getAttendeeType());
            attendeeString.add(summary);
        }
        // Sorting makes the summary independent of the list order; strings compare as text, so the
        // name part decides first.
        Collections.sort(attendeeString);
        return "attend:" + attendeeString.toString();
    }

    private String buildRemindersSummary(List<Reminder> reminders) {
        List<String> reminderString = new ArrayList<String>();
        for (Reminder reminder : reminders) {
            String summary = "min:" + (reminder.getMinute() == null ? "" : reminder.getMinute());
            summary += "mth:" + (reminder.getMethod() == null ? "" : reminder.getMethod());
            reminderString.add(summary);
        }
        // Sorting is by text, not number: reminders of 10 and 5 minutes with method 1 give
        // "alert:[min:10mth:1, min:5mth:1]" because '1' sorts before '5'.
        Collections.sort(reminderString);
        return "alert:" + reminderString.toString();
    }

}
