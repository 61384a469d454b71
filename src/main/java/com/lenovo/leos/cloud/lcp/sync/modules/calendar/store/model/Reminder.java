/*
 * Holds one reminder of an event, filled by setters or by fromJson. Its toString gives the text
 * CalendarSyncHelper appends to the owning event's checksum input.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model;

import org.json.JSONObject;

public class Reminder {
	private Long rowId;
	private Long eventId;
	private Integer minute;
	private Integer method;
	
	public Long getRowId() {
		return rowId;
	}
	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}
	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}
	public Integer getMinute() {
		return minute;
	}
	public void setMinute(Integer minute) {
		this.minute = minute;
	}
	public Integer getMethod() {
		return method;
	}
	public void setMethod(Integer method) {
		this.method = method;
	}
	
	/**
	 * Returns null for a null object. Unlike Attendee, it also reads eventId, from "event_id", and
	 * the "minutes" key fills minute. Missing keys become 0.
	 */
	public static Reminder fromJson(JSONObject json) {
		Reminder reminder = null;
		if (json != null) {
			reminder = new Reminder();
			reminder.setRowId(json.optLong("cid"));
			reminder.setEventId(json.optLong("event_id"));
			reminder.setMethod(json.optInt("method"));
			reminder.setMinute(json.optInt("minutes"));
		}
		return reminder;
	}
	public String toString() {
		return "Reminder [_id=" + rowId + ", eventId=" + eventId + ", minute="
				+ minute + ", method=" + method + "]";
	}
}
