/*
 * Builds the upload request body: a root object whose "data" array collects one entry per add,
 * update or delete, each tagged with an "op" string. Add and update entries carry the whole event
 * from buildEventJson, with nested attendee and reminder arrays and the calendar's account name
 * and type. Update entries also carry the server sid, and delete entries carry only the sid. The
 * builders are protected so a subclass can reshape entries, and a null from buildEventJson makes
 * add and update skip that event.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.json;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.CalendarManager;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Calendar2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.checksum.CalendarSyncHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUploadPayload extends JsonPayload {
	JSONObject root = null;
	/**
	 * This is the same array stored under "data", so appending here changes what root serializes.
	 */
	JSONArray events = null;

	public EventUploadPayload() throws JSONException {
		root = new JSONObject();
		events = new JSONArray();
		root.put("data", events);
	}

	public void addEvent(final Event event) throws JSONException {
		if (event != null) {
			JSONObject json = buildEventJson(event, "add");
			// The null check lets an overriding buildEventJson drop an event without appending
			// anything.
			if (json != null) {
				events.put(json);
			}
		}
	}

	protected JSONObject buildEventJson(final Event event, final String op) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("cid", event.getRowId());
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
		// A null timezone is sent as "Asia/Shanghai", so every entry carries a "tz" value.
		if (eventTimezone == null) {
			eventTimezone="Asia/Shanghai";
		}
		json.put("tz", eventTimezone);
		json.put("all_day", event.getAllDay());

		List<Attendee> attendees = event.getAttendees();
		// The "attendee" and "alert_ahead" keys are always written, as empty arrays when the list
		// is null or empty.
		JSONArray array = new JSONArray();
		if (attendees != null && !attendees.isEmpty()) {
			for (Attendee attendee : attendees) {
				array.put(buildAttendeeJson(attendee));
			}
		}
		json.put("attendee", array);

		// A null rrule is sent as an empty string, which EventListResponse reads back the same way
		// through optString.
		json.put("rrule", (event.getRRule() != null) ? event.getRRule() : "");

		List<Reminder> reminders = event.getReminders();
		JSONArray array1 = new JSONArray();
		if (reminders != null && !reminders.isEmpty()) {
			for (Reminder reminder : reminders) {
				array1.put(buildReminderJson(reminder));
			}
		}
		json.put("alert_ahead", array1);
		json.put("op", op);
		// When no calendar is found for the event's calendar id, the account name and type are
		// omitted. Those two fields are what EventListResponse uses to map the event back to a
		// local calendar.
		Calendar2 cal = CalendarManager.getCalendarById(event.getCalendarId());
		if(cal!=null){
			json.put("account_name", cal.getAccountName());
			json.put("account_type", cal.getAccountType());
		}

		return json;
	}
	
	protected JSONObject buildReminderJson(final Reminder reminder) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("cid", reminder.getRowId());
		json.put("minutes", reminder.getMinute());
		json.put("method", reminder.getMethod());
		return json;
	}

	protected JSONObject buildAttendeeJson(final Attendee attendee) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("cid", attendee.getRowId());
		json.put("name", CalendarSyncHelper.emptyIfNull(attendee.getAttendeeName()));
		json.put("email", CalendarSyncHelper.emptyIfNull(attendee.getAttendeeEmail()));
		json.put("status", attendee.getAttendeeStatus());
		json.put("relationship", attendee.getAttendeeRelationship());
		json.put("type", attendee.getAttendeeType());
		return json;
	}

	/**
	 * Appends nothing unless both the sid and the event are non-null. The sid is put after
	 * buildEventJson returns, so the entry is the add shape with op "update" plus "sid".
	 */
	public void addUpdate(final Long sid, final Event event) throws JSONException {
		if (event != null && sid != null && event != null) {
			JSONObject json = buildEventJson(event, "update");
			if (json != null) {
				json.put("sid", sid);
				events.put(json);
			}
		}
	}

	/**
	 * A delete entry needs no event data, so addDelete(42L) appends {"sid":42,"op":"delete"}.
	 */
	public void addDelete(final Long sid) throws JSONException {
		if (sid != null) {
			JSONObject itemJson = new JSONObject();
			itemJson.put("sid", sid);
			itemJson.put("op", "delete");
			events.put(itemJson);
		}
	}

	/**
	 * Counts adds, updates and deletes together, since all share one array.
	 */
	public int getEventCount() {
		return events.length();
	}

	@Override
	protected Object buildJson() {
		return root;
	}
}
