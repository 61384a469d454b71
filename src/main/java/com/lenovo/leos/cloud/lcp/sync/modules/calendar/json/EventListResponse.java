/*
 * Parses a server reply that lists events and turns each element of its "data" array into an
 * Event. The events are handed one at a time to a caller's visitor, which can stop the walk early
 * by returning false. Missing fields take the org.json defaults: 0 for numbers and an empty string
 * for text. Attendee and reminder arrays become lists through the model classes' fromJson. The
 * event's calendar id is looked up from the entry's account name and type through CalendarManager.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.json;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.CalendarManager;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Reminder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventListResponse extends JsonPayload {
	/**
	 * Set once by the constructor; a reply that is not a JSON object makes the constructor throw
	 * JSONException.
	 */
	JSONObject root = null;

	public EventListResponse(final String jsonResp) throws JSONException {
		root = new JSONObject(jsonResp);
	}

	public int getResult() {
		// Returns 2 when "result" is missing or is not a number.
		return root.optInt("result", 2);
	}

	public interface EventVisitor {
		boolean visit(Event event);
	}

	/**
	 * An element of "data" that is not a JSON object reaches the visitor as null, because
	 * parseEvent returns null for it. When visit returns false, the remaining elements are not
	 * parsed.
	 */
	public void forEachEvent(CalendarDao dao, EventVisitor visitor) {
		JSONArray data = root.optJSONArray("data");
		if (data != null) {
			int len = data.length();			
			for (int i = 0; i < len; i++) {
				JSONObject json = data.optJSONObject(i);
				Event event = parseEvent(json);
				if (!visitor.visit(event)) {
					return;
				}
			}
		}
	}

	protected Event parseEvent(final JSONObject json) {
		Event c = null;
		if (json != null) {
			c = new Event();
			// cid becomes the row id and sid the server id; either is 0 when absent.
			c.setRowId(json.optLong("cid"));
			c.setSid(json.optLong("sid"));
			c.setTitle(json.optString("title"));
			c.setEventLocation(json.optString("location"));
			c.setDescription(json.optString("desc"));
			
			// A missing or zero "end" leaves the event's end unset instead of storing 0, while the
			// start is always set, to 0 when absent.
			Long dtend = json.optLong("end");
			if (dtend != 0L) {
				c.setDtEnd(dtend);
			}
			c.setDtStart(json.optLong("start"));
			c.setDuration(json.optString("duration"));
			c.setHasAttendeeData(json.optInt("has_attendee_data"));
			c.setAccessLevel(json.optInt("access_level"));
			c.setAvailability(json.optInt("availability"));
			c.setEventStatus(json.optInt("event_status"));
			c.setOrganizer(json.optString("organizer"));

			c.setEventTimezone(json.optString("tz"));

			c.setAllDay(json.optInt("all_day"));

			// parse attendees
			c.setAttendees(parseAttendees(json.optJSONArray("attendee")));

			c.setRRule(json.optString("rrule"));

			// parse reminders
			c.setReminders(parseReminders(json.optJSONArray("alert_ahead")));

			String accountName = json.optString("account_name");
			String accountType = json.optString("account_type");
			// Account name and type are empty strings when absent. The calendar is resolved
			// locally from them and not from an id in the reply, mirroring the account fields that
			// EventUploadPayload sends.
			Long calendarCid = CalendarManager.getCidByAccount(accountName, accountType);
			c.setCalendarId(calendarCid);
		}
		return c;
	}

	/**
	 * Elements that are not objects are skipped, so the list can be shorter than the array. A null
	 * array gives an empty list, never null.
	 */
	protected List<Attendee> parseAttendees(final JSONArray json) {
		List<Attendee> allAttendees = new ArrayList<Attendee>();
		if (json != null) {
			for (int i = 0; i < json.length(); i++) {
				JSONObject j = json.optJSONObject(i);
				if (j != null) {
					Attendee r = Attendee.fromJson(j);
					allAttendees.add(r);
				}
			}
		}
		return allAttendees;
	}

	/**
	 * Every element is passed to Reminder.fromJson, including non-objects that optJSONObject turns
	 * into null, so the list has one entry per array element.
	 */
	protected List<Reminder> parseReminders(final JSONArray json) {
		List<Reminder> allReminders = new ArrayList<Reminder>();
		if (json != null) {
			for (int i = 0; i < json.length(); i++) {
				JSONObject j = json.optJSONObject(i);
				Reminder r = Reminder.fromJson(j);
				allReminders.add(r);
			}
		}
		return allReminders;
	}

	@Override
	protected Object buildJson() {
		return root;
	}
}
