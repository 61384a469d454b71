/*
 * Upload payload whose entries describe events that derive from another event, found through
 * getOriginalId. buildEventJson looks up the server sid of that original for this host in
 * CalendarMappingCache. When there is none it returns null, which makes the inherited addEvent and
 * addUpdate skip the event. Otherwise the entry carries the original's sid and start time plus the
 * parent's event fields, without account name and type. The add, update and delete overrides only
 * delegate to the parent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.json;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping.cache.CalendarMappingCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.checksum.CalendarSyncHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SourceEventUploadPayload extends EventUploadPayload {

	Context context = ContextUtil.getContext();
	/**
	 * Used to load the original event so its start time can be sent as "src_time".
	 */
	CalendarDao eventDao = new CalendarDaoImpl();

	public SourceEventUploadPayload() throws JSONException {
		super();
	}

	@Override
	protected JSONObject buildEventJson(final Event event, final String op) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("cid", event.getRowId());

		// Every entry built here carries "state":"update", whatever its op is.
		json.put("state", "update");
		// getOriginalId must hold a decimal long, since Long.parseLong throws
		// NumberFormatException otherwise and that exception leaves this method.
		Long src_sid = CalendarMappingCache.getSidMapping(AppIdentity.getHostId(),
				Long.parseLong(event.getOriginalId()));
		// without a server id for the original event nothing is uploaded
		if (src_sid == null) {
			json = null;
		} else {
			// The original is loaded only after its sid mapping is found, so an unmapped event
			// costs no lookup.
			Event srcEvent = this.eventDao.findEntry(Long.parseLong(event.getOriginalId()));
			json.put("src_sid", src_sid);
			// If the original is not found locally, "src_time" is sent as 0 instead of failing the
			// entry.
			json.put("src_time", srcEvent == null ? 0L : srcEvent.getDtStart());
			json.put("title", CalendarSyncHelper.emptyIfNull(event.getTitle()));
			json.put("location", CalendarSyncHelper.emptyIfNull(event.getEventLocation()));
			json.put("start", event.getDtStart());
			json.put("end", event.getDtEnd());
			json.put("desc", CalendarSyncHelper.emptyIfNull(event.getDescription()));
			json.put("duration", CalendarSyncHelper.emptyIfNull(event.getDuration()));
			json.put("has_attendee_data", event.getHasAttendeeData());
			json.put("access_level", event.getAccessLevel());
			json.put("availability", event.getAvailability());
			json.put("event_status", event.getEventStatus());
			json.put("organizer", CalendarSyncHelper.emptyIfNull(event.getOrganizer()));
			String eventTimezone = event.getEventTimezone();
			if (eventTimezone == null) {
				// The same fallback timezone as the parent class, so both payload kinds always
				// send "tz".
				eventTimezone = "Asia/Shanghai";
			}
			json.put("tz", eventTimezone);
			json.put("all_day", event.getAllDay());

			List<Attendee> attendees = event.getAttendees();
			JSONArray array = new JSONArray();
			if (attendees != null && !attendees.isEmpty()) {
				for (Attendee attendee : attendees) {
					array.put(buildAttendeeJson(attendee));
				}
			}
			json.put("attendee", array);

			json.put("rrule", event.getRRule() != null ? event.getRRule() : "");

			List<Reminder> reminders = event.getReminders();
			JSONArray array1 = new JSONArray();
			if (reminders != null && !reminders.isEmpty()) {
				for (Reminder reminder : reminders) {
					array1.put(buildReminderJson(reminder));
				}
			}
			json.put("alert_ahead", array1);
			// For an update, the parent's addUpdate adds "sid" after this returns; "cid" and
			// "src_sid" are already set.
			json.put("op", op);
		}
		return json;
	}

	@Override
	public void addEvent(Event event) throws JSONException {
		super.addEvent(event);
	}

	@Override
	public void addUpdate(Long sid, Event event) throws JSONException {
		super.addUpdate(sid, event);
	}

	@Override
	public void addDelete(Long sid) throws JSONException {
		super.addDelete(sid);
	}
}
