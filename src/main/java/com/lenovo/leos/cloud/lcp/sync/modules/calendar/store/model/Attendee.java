/*
 * Holds one attendee of an event, filled either by setters or from a JSON object by fromJson. Its
 * toString renders all the fields, and CalendarSyncHelper feeds that text into each event's
 * checksum.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model;

import org.json.JSONObject;

public class Attendee {
	
	private Long rowId;
	private Long eventId;
	private String attendeeName;
	private String attendeeEmail;
	private Integer attendeeStatus;
	private Integer attendeeType;
	private Integer attendeeRelationship;
	
	public Long getRowId() {
		return rowId;
	}
	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}
	public void setEventId(Long eventId) {
		this.eventId = eventId;
	}
	public String getAttendeeName() {
		return attendeeName;
	}
	public void setAttendeeName(String attendeeName) {
		this.attendeeName = attendeeName;
	}
	public String getAttendeeEmail() {
		return attendeeEmail;
	}
	public void setAttendeeEmail(String attendeeEmail) {
		this.attendeeEmail = attendeeEmail;
	}
	public Integer getAttendeeStatus() {
		return attendeeStatus;
	}
	public void setAttendeeStatus(Integer attendeeStatus) {
		this.attendeeStatus = attendeeStatus;
	}	
	public Integer getAttendeeRelationship() {
		return attendeeRelationship;
	}
	public void setAttendeeRelationship(Integer attendeeRelationship) {
		this.attendeeRelationship = attendeeRelationship;
	}	
	public Integer getAttendeeType() {
		return attendeeType;
	}
	public void setAttendeeType(Integer attendeeType) {
		this.attendeeType = attendeeType;
	}
	/**
	 * Returns null for a null object. Missing keys become 0 or "" through the opt getters, so the
	 * boxed fields are never null when built here, except eventId, which stays null. The "cid" key
	 * fills rowId.
	 */
	public static Attendee fromJson(JSONObject json) {
		Attendee attendee = null;
		if (json != null) {
			attendee = new Attendee();
			attendee.setRowId(json.optLong("cid"));
			attendee.setAttendeeName(json.optString("name"));
			attendee.setAttendeeEmail(json.optString("email"));
			attendee.setAttendeeStatus(json.optInt("status"));
			attendee.setAttendeeRelationship(json.optInt("relationship"));
			attendee.setAttendeeType(json.optInt("type"));
		}
		return attendee;
	}
	/**
	 * The exact text matters: CalendarSyncHelper appends it to the checksum input, so changing
	 * labels or order changes the checksum of every event that has attendees.
	 */
	public String toString() {
		return "Attendee [_id=" + rowId + ", eventId=" + eventId
				+ ", attendeeName=" + attendeeName + ", attendeeEmail="
				+ attendeeEmail + ", attendeeStatus=" + attendeeStatus
				+ ", attendeeType=" + attendeeType + ", attendeeRelationship="
				+ attendeeRelationship + "]";
	}
}
