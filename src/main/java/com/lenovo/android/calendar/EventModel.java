package com.lenovo.android.calendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An event of the system calendar as the editor holds it while it is edited. Times are in
 * milliseconds; all-day events run from a UTC midnight to the UTC midnight after their last day.
 */
public class EventModel implements Serializable {
    public long start;
    public long end;
    public long lastDate;
    public boolean allDay;
    public String timezone;
    public String rrule;
    public String title;
    public String description;
    public String location;
    public ArrayList<EventReminder> reminders = new ArrayList<EventReminder>();
    public LinkedHashMap<String, EventProperty> extendedProperties = new LinkedHashMap<String, EventProperty>();

    /** One row of CalendarContract.Reminders: minutes before the start, and the method. */
    public static class EventReminder implements Serializable {
        public int minutes;
        public int method;

        public EventReminder(int minutes, int method) {
            this.minutes = minutes;
            this.method = method;
        }
    }

    /** A named extended property of the event; the editor carries them unchanged. */
    public static class EventProperty implements Serializable {
    }
}
