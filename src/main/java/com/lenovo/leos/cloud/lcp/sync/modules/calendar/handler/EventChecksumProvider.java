/*
 * Builds the checksum payload for calendar sync from the local event table. Each managed,
 * non-derived event gets a digest computed from its fields, attendees and reminders, and is added
 * with its row id and sid. Only the first event with a given digest is kept: later events with the
 * same digest are left out and then deleted from the store after the scan. Positive sids are also
 * cached in CidMapping for later sid-to-cid lookups, and the payload is stamped with the stored
 * "version" preference.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.handler;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.CidMapping;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.json.ChecksumPayload;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.transfer.response.provider.ChecksumProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.CalendarManager;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * 事件校验码的提供者
 */
public class EventChecksumProvider implements ChecksumProvider {

    /**
     * Only isCancelled() is read from the task, once per scanned event.
     */
    private SyncTask task;
    /**
     * Store used both to read the full event list and to delete duplicate rows after the scan.
     */
    private CalendarDao eventStore = new CalendarDaoImpl();

    /**
     * totalCount and processedCount are reset on each call, but only when the store returns at
     * least one event.
     */
    private int totalCount; // 总数
    private int processedCount; // 处理过的

    /**
     * The task is kept only so the scan can check for cancellation.
     */
    public EventChecksumProvider(SyncTask superTask) {
        this.task = superTask;
    }

    /**
     * Passing null makes the two-argument overload start from a fresh payload.
     */
    @Override
    public ChecksumPayload buildChecksum(ProgressListener2 stepProgressListener) throws JSONException {
        return buildChecksum(stepProgressListener, null);
    }

    /**
     * Events are appended to the given payload, so a caller can pass one that already holds
     * entries.
     */
    @Override
    public ChecksumPayload buildChecksum(ProgressListener2 stepProgressListener, ChecksumPayload checksum)
            throws JSONException {
        // A null payload is replaced here, so the return value is never null.
        if (checksum == null) {
            checksum = new ChecksumPayload();
        }
        checksum.getEvents();

        // A null or empty list skips the scan entirely; the version is still set below.
        List<Event> eventList = eventStore.listAllEntries();
        if (eventList != null && eventList.size() > 0) {
            totalCount = eventList.size();
            processedCount = 0;

            // Holds digests seen in this call only; the first event with a digest wins.
            Set<String> checksums2 = new HashSet<String>(); // 用于检索校验码是否重复

            // Row ids are collected here and deleted only after the loop has finished.
            List<Long> willDeleteCids = new ArrayList<Long>();

            for (Event event : eventList) {
                // Progress is reported before the skip and cancel checks, so skipped events still
                // advance it; with 3 events the listener sees 0, 1 and 2 out of 3.
                stepProgressListener.onProgress(processedCount++, totalCount, null);

                // 屏蔽无关日历ID和下载的数据.
                if (CalendarManager.isUnmanagedCid(event.getCalendarId()) || !TextUtils.isEmpty(event.getOriginalId())) {
                    // Skipped events are neither added, deduplicated nor mapped; a non-empty
                    // original id is what EventListResponse2 sets for events that carry a src_sid.
                    continue;
                }

                // 定义了如果任务被停止的行为
                if (task.isCancelled()) {
                    // After a break, the events already marked as duplicates are still deleted
                    // below.
                    break;
                }

                String eventChecksumCode = eventChecksum(event);
                // An empty digest bypasses duplicate detection but the event is still added.
                if (!TextUtils.isEmpty(eventChecksumCode)) {
                    if (checksums2.contains(eventChecksumCode)) {
                        // 校验码重复的本地事件记下, 稍后删除.
                        willDeleteCids.add(event.getRowId());
                         // A duplicate is neither added to the payload nor entered in CidMapping.
                         continue;
                    }
                    checksums2.add(eventChecksumCode);
                }
                // The sid may be null or zero for events the server does not know yet.
                checksum.addEvent(event.getRowId(), event.getSid(), eventChecksumCode);

                // 填充缓存
                if (event.getSid() != null && event.getSid() > 0) {
                    // Only positive sids are cached, so later lookups of unsent events find
                    // nothing here.
                    CidMapping.putMapping(event.getSid(), event.getRowId());
                }
            }

            // 删除重复的冗余数据
            if (!willDeleteCids.isEmpty()) {
                // Deletion goes through the store one row at a time.
                for (Long item : willDeleteCids) {
                    eventStore.deleteEntry(item);
                }
            }
        }

        // 设置版本号
        int calendarVersion = Prefs.getInt("version", 0);
        // The version is read from the "version" preference, with 0 when it is absent, and is set
        // even when there are no events.
        checksum.setVersion(calendarVersion);
        return checksum;
    }

    /**
     * 事件校验码的计算
     *
     * @param event 事件
     * @return 校验码
     */
    private String eventChecksum(Event event) {
        // Fields are written as label:value pairs in a fixed order; nulls become "" or a default,
        // so a null access level and an explicit 0 both yield "access_level:0" and the same
        // digest.
        StringBuilder strb = new StringBuilder();
        strb.append("title:").append(event.getTitle() == null ? "" : event.getTitle());
        strb.append("location:").append(event.getEventLocation() == null ? "" : event.getEventLocation());
        strb.append("desc:").append(event.getDescription() == null ? "" : event.getDescription());
        strb.append("start:").append(event.getDtStart() == null ? "" : event.getDtStart());
        strb.append("end:").append(event.getDtEnd() == null ? "" : event.getDtEnd());
        strb.append("duration:").append(event.getDuration() == null ? "" : event.getDuration());
        strb.append("access_level:").append(event.getAccessLevel() == null ? 0 : event.getAccessLevel());
        strb.append("availability:").append(event.getAvailability() == null ? 0 : event.getAvailability());
        // A null attendee flag and a null status are both treated as 1, not 0.
        strb.append("has_attendee_data:").append(event.getHasAttendeeData() == null ? 1 : event.getHasAttendeeData());
        strb.append("eventStatus:").append(event.getEventStatus() == null ? 1 : event.getEventStatus());
        strb.append("organizer:").append(event.getOrganizer() == null ? "" : event.getOrganizer());
        strb.append("rrul:").append(event.getRRule() == null ? "" : event.getRRule());

        // 计算附加的参与者和提醒的校验码
        List<Attendee> array = event.getAttendees();
        // A null attendee list adds nothing, while an empty list adds "attend:[]", so the two give
        // different digests.
        if (array != null) {
            strb.append(attendeesDigest(array));
        }
        List<Reminder> reminders = event.getReminders();
        if (reminders != null) {
            strb.append(remindersDigest(reminders));
        }

        // 计算析出校验码
        byte[] bytes;
        try {
            // UTF-8 keeps the bytes the same across devices; the platform default charset is used
            // only if UTF-8 is reported unsupported.
            bytes = strb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = strb.toString().getBytes();
        }
        // The result is the ChecksumUtils prefix digest followed by the suffix digest of the same
        // bytes.
        return ChecksumUtils.digestPrefix(bytes) + ChecksumUtils.digestSuffix(bytes);
    }

    /**
     * 对参与者进行校验码提取和码计算
     *
     * @param array 参与者
     * @return 校验码
     */
    private String attendeesDigest(List<Attendee> array) {
        // Each attendee becomes one labelled string, with null parts written as empty.
        List<String> list = new ArrayList<String>();
        for (Attendee attendee : array) {
            String s = "n:" + (attendee.getAttendeeName() == null ? "" : attendee.getAttendeeName()) + "e:"
                    + (attendee.getAttendeeEmail() == null ? "" : attendee.getAttendeeEmail()) + "s:"
                    + (attendee.getAttendeeStatus() == null ? "" : attendee.getAttendeeStatus()) + "r:"
                    + (attendee.getAttendeeRelationship() == null ? "" : attendee.getAttendeeRelationship()) + "t:"
                    + (attendee.getAttendeeType() == null ? "" : attendee.getAttendeeType());
            list.add(s);
        }

        // 排序是因为这里的内容用做计算校验码.
        Collections.sort(list);
        // Sorting means attendee order does not change the digest; List.toString gives the form
        // "attend:[a, b]".
        return "attend:" + list.toString();
    }

    /**
     * Builds one "min:…mth:…" string per reminder, sorts them and wraps them in "alert:[...]".
     */
    private String remindersDigest(List<Reminder> array) {
        List<String> list = new ArrayList<String>();

        for (Reminder reminder : array) {
            String s = "min:" + (reminder.getMinute() == null ? "" : reminder.getMinute()) + "mth:"
                    + (reminder.getMethod() == null ? "" : reminder.getMethod());
            list.add(s);
        }

        //排序的原因是由于要计算校验码.
        Collections.sort(list);
        // A single reminder with minute 10 and method 1 yields "alert:[min:10mth:1]".
        return "alert:" + list.toString();
    }
}
