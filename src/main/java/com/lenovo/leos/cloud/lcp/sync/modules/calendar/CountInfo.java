/*
 * Holds the calendar counts returned by the cloud count query, an event version plus event,
 * reminder and birthday totals, which are set after parsing and read back through getters.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar;

public class CountInfo {
    /**
     * Kept as a long because it is filled from optLong, so values beyond the int range survive.
     */
    private long eventVersion;
    private int eventCount;
    private int reminderCount;
    private int birthdayCount;

    public void setEventVersion(long eventVersion) {
        this.eventVersion = eventVersion;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public int getReminderCount() {
        return reminderCount;
    }

    public void setReminderCount(int reminderCount) {
        this.reminderCount = reminderCount;
    }

    public int getBirthdayCount() {
        return birthdayCount;
    }

    public void setBirthdayCount(int birthdayCount) {
        this.birthdayCount = birthdayCount;
    }

}
