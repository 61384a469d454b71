package com.lenovo.android.calendar.vcalendar.event;

import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;

/** One event of the system calendar, as the select list shows it and the vCalendar export writes it. */
public class CalendarEvent {

    private static final String[] PROJECTION = { Events._ID, Events.TITLE, Events.EVENT_LOCATION,
            Events.DESCRIPTION, Events.DTSTART, Events.DTEND, Events.DURATION, Events.ALL_DAY,
            Events.RRULE };

    public int id;
    public String title;
    public String location;
    public String description;
    public long dtstart;
    /** 0 when the event has a duration instead (a recurring event). */
    public long dtend;
    public String duration;
    public boolean allDay;
    public String rrule;

    /** The live (not deleted) events that match the selection, by start time. */
    public static ArrayList<CalendarEvent> query(Context context, String selection, String[] args) {
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>();
        Cursor c = context.getContentResolver().query(Events.CONTENT_URI, PROJECTION,
                Events.DELETED + "=0" + (selection == null ? "" : " AND " + selection), args,
                Events.DTSTART);
        if (c == null) {
            return events;
        }
        try {
            while (c.moveToNext()) {
                CalendarEvent event = new CalendarEvent();
                event.id = c.getInt(0);
                event.title = c.getString(1);
                event.location = c.getString(2);
                event.description = c.getString(3);
                event.dtstart = c.getLong(4);
                event.dtend = c.getLong(5);
                event.duration = c.getString(6);
                event.allDay = c.getInt(7) != 0;
                event.rrule = c.getString(8);
                events.add(event);
            }
        } finally {
            c.close();
        }
        return events;
    }
}
