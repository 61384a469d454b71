/*
 * Carries one calendar event's fields and derives two checksums from them, the same way as
 * Birthday. Labelled values are concatenated with no separator and hashed from the default-charset
 * bytes. toSignedString covers nine fields and appends a secondary checksum. toHashString covers
 * fifteen fields with the primary checksum only. otherDescription feeds only the signed value. The
 * alarm, state, org, skip-count and card-reminder fields feed only the hash. localId, syncId,
 * smsId, nextAlarmTime and lastModifyTime feed neither.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.model;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtils;

public class CalendarEvent {
    private long localId;
    private long syncId;
    private String title;
    private long startDate;
    private int dayOfMonth;
    private int hasAlarm;
    private String description;
    private String otherDescription;
    private int cardReminders;
    private int alarmTime;
    private int alarmType;
    private int type;
    private int skipCount;
    private long smsId;
    private String flightId;
    private String fromLocation;
    private String toLocation;
    private int state;
    private long nextAlarmTime;
    private String org;
    private long lastModifyTime;

    // setter/getter

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public long getSyncId() {
        return syncId;
    }

    public void setSyncId(long syncId) {
        this.syncId = syncId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getHasAlarm() {
        return hasAlarm;
    }

    public void setHasAlarm(int hasAlarm) {
        this.hasAlarm = hasAlarm;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOtherDescription() {
        return otherDescription;
    }

    public void setOtherDescription(String otherDescription) {
        this.otherDescription = otherDescription;
    }

    public int getCardReminders() {
        return cardReminders;
    }

    public void setCardReminders(int cardReminders) {
        this.cardReminders = cardReminders;
    }

    public int getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(int alarmTime) {
        this.alarmTime = alarmTime;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    public long getSmsId() {
        return smsId;
    }

    public void setSmsId(long smsId) {
        this.smsId = smsId;
    }

    public String getFlightId() {
        return flightId;
    }

    public void setFlightId(String flightId) {
        this.flightId = flightId;
    }

    public String getFromLocation() {
        return fromLocation;
    }

    public void setFromLocation(String fromLocation) {
        this.fromLocation = fromLocation;
    }

    public String getToLocation() {
        return toLocation;
    }

    public void setToLocation(String toLocation) {
        this.toLocation = toLocation;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getNextAlarmTime() {
        return nextAlarmTime;
    }

    public void setNextAlarmTime(long nextAlarmTime) {
        this.nextAlarmTime = nextAlarmTime;
    }

    public String getOrg() {
        return org;
    }

    public void setOrg(String org) {
        this.org = org;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    /**
     * The label texts and their order are part of the hashed bytes, so changing either alters
     * every stored checksum.
     */
    public String toSignedString() {
        // Title, StartDate, DayOfMonth, Description, OtherDescription, type, flight_id, from_location, to_location
        String title = "Title:" + BirthdayUtils.nullToEmpty(this.title);
        String startDate = "StartDate:" + this.startDate;
        String dayOfMonth = "DayOfMonth:" + this.dayOfMonth;
        String description = "Description:" + BirthdayUtils.nullToEmpty(this.description);
        String otherDescription = "OtherDescription:" + BirthdayUtils.nullToEmpty(this.otherDescription);
        String type = "type:" + this.type;
        String flightId = "flight_id:" + BirthdayUtils.nullToEmpty(this.flightId);
        String fromLocation = "from_location:" + BirthdayUtils.nullToEmpty(this.fromLocation);
        String toLocation = "to_location:" + BirthdayUtils.nullToEmpty(this.toLocation);

        // Example: startDate 1000 and dayOfMonth 5 contribute "StartDate:1000DayOfMonth:5";
        // nothing but the labels separates the values.
        String content = title + startDate + dayOfMonth + description + otherDescription + type + flightId + fromLocation + toLocation;
        byte[] contentInBytes = content.getBytes();
        // The result is the primary checksum followed directly by the secondary one, joined as
        // text.
        return ChecksumUtils.checksumPrimary(contentInBytes) + ChecksumUtils.checksumSecondary(contentInBytes);
    }

    /**
     * otherDescription is left out here, so editing it changes only toSignedString, while alarm or
     * state edits change only this value.
     */
    public String toHashString() {
        // Title, StartDate, DayOfMonth, HasAlarm, Description, type, alarm_time, alarm_type, flight_id,
        // from_location, to_location, state, org, SkipCount, card_reminders
        String title = "Title:" + BirthdayUtils.nullToEmpty(this.title);
        String startDate = "StartDate:" + this.startDate;
        String dayOfMonth = "DayOfMonth:" + this.dayOfMonth;
        String hasAlarm = "HasAlarm:" + this.hasAlarm;
        String description = "Description:" + BirthdayUtils.nullToEmpty(this.description);
        String type = "type:" + this.type;
        String alarmTime = "alarm_time:" + this.alarmTime;
        String alarmType = "alarm_type:" + this.alarmType;
        String flightId = "flight_id:" + BirthdayUtils.nullToEmpty(this.flightId);
        String fromLocation = "from_location:" + BirthdayUtils.nullToEmpty(this.fromLocation);
        String toLocation = "to_location:" + BirthdayUtils.nullToEmpty(this.toLocation);
        String state = "state:" + this.state;
        String org = "org:" + BirthdayUtils.nullToEmpty(this.org);
        String skipCount = "SkipCount:" + this.skipCount;
        String cardReminders = "card_reminders:" + this.cardReminders;

        // The order below fixes the byte sequence, so moving a field changes the checksum even
        // when no value changes.
        String content = title
                + startDate
                + dayOfMonth
                + hasAlarm
                + description
                + type
                + alarmTime
                + alarmType
                + flightId
                + fromLocation
                + toLocation
                + state
                + org
                + skipCount
                + cardReminders;
        // getBytes() uses the platform default charset, so non-ASCII titles and locations hash
        // according to that encoding.
        byte[] contentInBytes = content.getBytes();
        return ChecksumUtils.checksumPrimary(contentInBytes);
    }
}
