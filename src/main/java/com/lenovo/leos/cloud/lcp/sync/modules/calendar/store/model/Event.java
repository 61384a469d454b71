/*
 * Holds one event row together with its reminders and attendees, as plain fields with getters and
 * setters. CalendarSyncHelper.buildEventChecksums reads a subset of these fields plus both lists,
 * so only those affect that checksum. Organizer, color, end timezone, rDate, exRule, exDate, the
 * original* fields, the guest flags, status and the sid fields do not. Every field starts null
 * except duration.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model;

import java.util.List;

public class Event {  
	private Long rowId;
	private Long calendarId;
	private String title;
	private String eventLocation;
	private String description;
	private String organizer;
	private Integer eventColor;
	/**
	 * dtStart and dtEnd are boxed Longs; a null value is appended to the checksum as "null" and
	 * shown as null in toString.
	 */
	private Long dtStart;
	private Long dtEnd;
	private String eventTimezone;
	private String eventEndTimezone;
	private Integer allDay;
	/**
	 * Starts as "" instead of null, so a fresh event adds nothing for duration to the checksum
	 * input, while any other unset field there adds the text "null". setDuration(null) changes
	 * that contribution to "null".
	 */
	private String duration = "";
	private String rRule;
	private String rDate;
	private String exRule;
	private String exDate;
	private String originalId;
	private String originalSyncId;
    private String originalInstanceTime;
    private Integer originalAllDay;
    private Integer accessLevel;
    private Integer availability;
    private Integer guestsCanModify;
    private Integer guestsCanInviteOthers;
    private Integer guestsCanSeeGuests;
    private Integer eventStatus;
    /**
     * Part of the checksum input, so changing it alone changes the event's checksum even when the
     * attendee list is unchanged.
     */
    private Integer hasAttendeeData;
    /**
     * Both lists start null. buildEventChecksums iterates them without a null check, so any event
     * that reaches it needs both set, even if empty.
     */
    private List<Reminder> reminders;
    private List<Attendee> attendees;
    /**
     * sid and srcSid have no effect on the checksum. srcSid and srcTime have setters only and are
     * read back solely through toString.
     */
    private Long sid;
    private Long srcSid;
    private String srcTime;
    
	public Long getRowId() {
		return rowId;
	}
	public void setRowId(Long rowId) {
		this.rowId = rowId;
	}
	public Long getSid() {
		return sid;
	}
	public void setSid(Long sid) {
		this.sid = sid;
	}
	/**
	 * Takes the value under its snake_case parameter name and stores it in srcSid; toString prints
	 * it with the label src_sid.
	 */
	public void setSrcSid(Long src_sid) {
		this.srcSid = src_sid;
	}
	public Integer getHasAttendeeData() {
		return hasAttendeeData;
	}
	public void setHasAttendeeData(Integer hasAttendeeData) {
		this.hasAttendeeData = hasAttendeeData;
	}
	public void setSrcTime(String src_time) {
		this.srcTime = src_time;
	}
	public Long getCalendarId() {
		return calendarId;
	}
	public void setCalendarId(Long calendarId) {
		this.calendarId = calendarId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getEventLocation() {
		return eventLocation;
	}
	public void setEventLocation(String eventLocation) {
		this.eventLocation = eventLocation;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getOrganizer() {
		return organizer;
	}
	public void setOrganizer(String organizer) {
		this.organizer = organizer;
	}
	public Integer getEventColor() {
		return eventColor;
	}
	public void setEventColor(Integer eventColor) {
		this.eventColor = eventColor;
	}
	public Long getDtStart() {
		return dtStart;
	}
	public void setDtStart(Long dtStart) {
		this.dtStart = dtStart;
	}
	public Long getDtEnd() {
		return dtEnd;
	}
	public void setDtEnd(Long dtEnd) {
		this.dtEnd = dtEnd;
	}
	public String getEventTimezone() {
		return eventTimezone;
	}
	public void setEventTimezone(String eventTimezone) {
		this.eventTimezone = eventTimezone;
	}
	public String getEventEndTimezone() {
		return eventEndTimezone;
	}
	public void setEventEndTimezone(String eventEndTimezone) {
		this.eventEndTimezone = eventEndTimezone;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public Integer getAllDay() {
		return allDay;
	}
	public void setAllDay(Integer allDay) {
		this.allDay = allDay;
	}
	/**
	 * The accessor pair is capitalized getRRule/setRRule for the rRule field, and
	 * buildEventChecksums calls getRRule.
	 */
	public String getRRule() {
		return rRule;
	}
	public void setRRule(String rRule) {
		this.rRule = rRule;
	}
	public String getRDate() {
		return rDate;
	}
	public void setRDate(String rDate) {
		this.rDate = rDate;
	}
	public String getExRule() {
		return exRule;
	}
	public void setExRule(String exRule) {
		this.exRule = exRule;
	}
	public String getExDate() {
		return exDate;
	}
	public void setExDate(String exDate) {
		this.exDate = exDate;
	}
	public String getOriginalId() {
		return originalId;
	}
	public void setOriginalId(String originalId) {
		this.originalId = originalId;
	}
	public String getOriginalSyncId() {
		return originalSyncId;
	}
	public void setOriginalSyncId(String originalSyncId) {
		this.originalSyncId = originalSyncId;
	}
	public String getOriginalInstanceTime() {
		return originalInstanceTime;
	}
	public void setOriginalInstanceTime(String originalInstanceTime) {
		this.originalInstanceTime = originalInstanceTime;
	}
	public Integer getOriginalAllDay() {
		return originalAllDay;
	}
	public void setOriginalAllDay(Integer originalAllDay) {
		this.originalAllDay = originalAllDay;
	}
	public Integer getAccessLevel() {
		return accessLevel;
	}
	public void setAccessLevel(Integer accessLevel) {
		this.accessLevel = accessLevel;
	}
	public Integer getAvailability() {
		return availability;
	}
	public void setAvailability(Integer availability) {
		this.availability = availability;
	}
	public Integer getGuestsCanModify() {
		return guestsCanModify;
	}
	public void setGuestsCanModify(Integer guestsCanModify) {
		this.guestsCanModify = guestsCanModify;
	}
	public void setGuestsCanInviteOthers(Integer guestsCanInviteOthers) {
		this.guestsCanInviteOthers = guestsCanInviteOthers;
	}
	public void setGuestsCanSeeGuests(Integer guestsCanSeeGuests) {
		this.guestsCanSeeGuests = guestsCanSeeGuests;
	}
	public void setEventStatus(Integer eventStatus) {
		this.eventStatus = eventStatus;
	}
	/**
	 * Stores the caller's list reference itself, so later changes to that list show up through
	 * getReminders and in the checksum.
	 */
	public void setReminders(List<Reminder> reminders) {
		this.reminders = reminders;
	}
	/**
	 * As with setReminders, the attendee list is kept by reference, not copied.
	 */
	public void setAttendees(List<Attendee> attendees) {
		this.attendees = attendees;
	}
	public Integer getGuestsCanInviteOthers() {
		return guestsCanInviteOthers;
	}
	public Integer getGuestsCanSeeGuests() {
		return guestsCanSeeGuests;
	}
	public Integer getEventStatus() {
		return eventStatus;
	}
	public List<Reminder> getReminders() {
		return reminders;
	}
	public List<Attendee> getAttendees() {
		return attendees;
	}
	/**
	 * Prints every field, including those left out of the checksum. Reminders and attendees appear
	 * as their lists' own toString text, and srcSid and srcTime use the labels src_sid and
	 * src_time.
	 */
	public String toString() {
		return "Event [_id=" + rowId + ", calendarId=" + calendarId
				+ ", title=" + title + ", eventLocation=" + eventLocation
				+ ", description=" + description + ", organizer=" + organizer
				+ ", eventColor=" + eventColor + ", dtStart=" + dtStart
				+ ", dtEnd=" + dtEnd + ", eventTimezone=" + eventTimezone
				+ ", eventEndTimezone=" + eventEndTimezone + ", duration="
				+ duration + ", allDay=" + allDay + ", rRule=" + rRule
				+ ", rDate=" + rDate + ", exRule=" + exRule + ", exDate="
				+ exDate + ", originalId=" + originalId + ", originalSyncId="
				+ originalSyncId + ", originalInstanceTime="
				+ originalInstanceTime + ", originalAllDay=" + originalAllDay
				+ ", accessLevel=" + accessLevel + ", availability="
				+ availability + ", guestsCanModify=" + guestsCanModify
				+ ", guestsCanInviteOthers=" + guestsCanInviteOthers
				+ ", guestsCanSeeGuests=" + guestsCanSeeGuests
				+ ", eventStatus=" + eventStatus + ", hasAttendeeData="
				+ hasAttendeeData + ", reminders=" + reminders
				+ ", attendees=" + attendees + ", sid="
				+ sid + ", src_sid="
				+ srcSid + ", src_time=" + srcTime + "]";
	}
}
