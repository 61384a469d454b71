package com.lenovo.android.calendar.vcalendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;

import com.lenovo.android.calendar.craps.CalendarContract2.EventUris;

import java.io.File;
import java.util.Locale;

/**
 * Writes one row of the app's reminder table (any of its kinds) to a vCalendar 1.0 file as a
 * VTODO: title, description and start as SUMMARY, DESCRIPTION and DTSTART, the other columns as
 * X-properties named after them.
 */
public class VCalendarExporter {

    /** The reminder columns written as X-properties, and read back by the parser. */
    public static final String[] REMINDER_COLUMNS = { "type", "DayOfMonth", "HasAlarm",
            "OtherDescription", "alarm_time", "alarm_type", "flight_id", "from_location", "to_location",
            "state", "org", "SkipCount", "next_alarm_time", "card_reminders" };

    private final File file;
    private final Context context;
    private final ProgressListener2 listener;
    private final int type;

    public VCalendarExporter(File file, Context context, long id, ProgressListener2 listener, int type) {
        this.file = file;
        this.context = context;
        this.listener = listener;
        this.type = type;
    }

    /** @return false when the reminder is gone or the file cannot be written */
    public boolean exportReminder(long id) {
        listener.onStart(1);
        boolean ok = false;
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(EventUris.APP_EVENT, id),
                null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    StringBuilder out = new StringBuilder();
                    VCalendarComposer.property(out, "SUMMARY", c.getString(c.getColumnIndex("Title")));
                    VCalendarComposer.property(out, "DESCRIPTION", c.getString(c.getColumnIndex("Description")));
                    int start = c.getColumnIndex("StartDate");
                    if (!c.isNull(start)) {
                        VCalendarComposer.property(out, "DTSTART", VCalendarComposer.formatTime(c.getLong(start), false));
                    }
                    for (String column : REMINDER_COLUMNS) {
                        VCalendarComposer.property(out, "X-" + column.toUpperCase(Locale.US),
                                c.getString(c.getColumnIndex(column)));
                    }
                    ok = VCalendarComposer.write(file, "VTODO", out.toString());
                }
            } finally {
                c.close();
            }
        }
        listener.onTypeFinished(ok ? 1 : 0, 1, type);
        listener.onFinished(1, 1);
        return ok;
    }
}
