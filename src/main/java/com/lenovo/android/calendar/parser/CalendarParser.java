package com.lenovo.android.calendar.parser;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.lenovo.android.calendar.craps.CalendarContract2.EventUris;
import com.lenovo.android.calendar.reminder.ReminderUtils;
import com.lenovo.android.calendar.vcal.Logger;
import com.lenovo.android.calendar.vcal.codec.TextDecoder;
import com.lenovo.android.calendar.vcalendar.ProgressListener2;
import com.lenovo.android.calendar.vcalendar.VCalendarExporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads a vCalendar file (as VCalendarComposer and VCalendarExporter write it) and imports its
 * entries: each VTODO as a row of the app's reminder table (alarms re-armed), each VEVENT as an event of the first
 * writable calendar of the system calendar.
 */
public class CalendarParser {

    private static final String TAG = "CalendarParser";

    private final Uri uri;
    private final Context context;
    private final ProgressListener2 listener;
    private final ArrayList<ContentValues> events = new ArrayList<ContentValues>();
    private final ArrayList<ContentValues> reminders = new ArrayList<ContentValues>();

    public CalendarParser(Uri uri, Context context, ProgressListener2 listener) {
        this.uri = uri;
        this.context = context;
        this.listener = listener;
    }

    /** @return false when the file cannot be read */
    public boolean parse() {
        events.clear();
        reminders.clear();
        ArrayList<String> lines = new ArrayList<String>();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            boolean continued = false;
            while ((line = reader.readLine()) != null) {
                // A folded line (leading blank) or a quoted-printable soft break ("=" at the end)
                // continues the line before it.
                if (!lines.isEmpty() && (continued || line.startsWith(" ") || line.startsWith("\t"))) {
                    String last = lines.remove(lines.size() - 1);
                    line = continued ? last.substring(0, last.length() - 1) + line : last + line.substring(1);
                }
                continued = line.endsWith("=") && line.toUpperCase(Locale.US).contains("QUOTED-PRINTABLE");
                lines.add(line);
            }
        } catch (IOException | RuntimeException e) {
            Logger.error(TAG, "cannot read " + uri + ": " + e);
            return false;
        }
        ContentValues entry = null;
        String component = null;
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String[] params = line.substring(0, colon).split(";");
            String name = params[0].trim().toUpperCase(Locale.US);
            String value = line.substring(colon + 1);
            if (name.equals("BEGIN") && (value.equals("VEVENT") || value.equals("VTODO"))) {
                entry = new ContentValues();
                component = value;
            } else if (name.equals("END") && entry != null && value.equals(component)) {
                (component.equals("VEVENT") ? events : reminders).add(entry);
                entry = null;
            } else if (entry != null) {
                put(entry, component.equals("VEVENT"), name, decode(params, value));
            }
        }
        if (listener != null) {
            listener.setTotal(events.size() + reminders.size());
        }
        return true;
    }

    private static String decode(String[] params, String value) {
        String charset = "UTF-8";
        String encoding = null;
        for (int i = 1; i < params.length; i++) {
            String param = params[i].trim().toUpperCase(Locale.US);
            if (param.startsWith("CHARSET=")) {
                charset = params[i].trim().substring(8);
            } else if (param.startsWith("ENCODING=")) {
                encoding = param.substring(9);
            } else if (param.equals("QUOTED-PRINTABLE") || param.equals("BASE64")) {
                encoding = param;
            }
        }
        return encoding == null ? value : TextDecoder.decode(value, charset, encoding);
    }

    private static void put(ContentValues entry, boolean event, String name, String value) {
        if (name.equals("SUMMARY")) {
            entry.put(event ? Events.TITLE : "Title", value);
        } else if (name.equals("DESCRIPTION")) {
            entry.put(event ? Events.DESCRIPTION : "Description", value);
        } else if (event && name.equals("LOCATION")) {
            entry.put(Events.EVENT_LOCATION, value);
        } else if (name.equals("DTSTART") || (event && name.equals("DTEND"))) {
            long time = parseTime(value);
            if (!event) {
                entry.put("StartDate", time);
            } else if (name.equals("DTSTART")) {
                entry.put(Events.DTSTART, time);
                // A date without a time is an all-day event, laid out in UTC.
                boolean allDay = value.length() == 8;
                entry.put(Events.ALL_DAY, allDay ? 1 : 0);
                entry.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
            } else {
                entry.put(Events.DTEND, time);
            }
        } else if (event && name.equals("DURATION")) {
            entry.put(Events.DURATION, value);
        } else if (event && name.equals("RRULE")) {
            entry.put(Events.RRULE, value);
        } else if (!event && name.startsWith("X-")) {
            for (String column : VCalendarExporter.REMINDER_COLUMNS) {
                if (column.equalsIgnoreCase(name.substring(2))) {
                    entry.put(column, value);
                }
            }
        }
    }

    /** yyyyMMdd, yyyyMMddTHHmmssZ (UTC) or yyyyMMddTHHmmss (local time); 0 if it is none of them. */
    private static long parseTime(String value) {
        boolean utc = value.endsWith("Z") || value.length() == 8;
        SimpleDateFormat format = new SimpleDateFormat(value.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", Locale.US);
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            Logger.error(TAG, "bad time " + value);
            return 0;
        }
    }

    /** Inserts what {@link #parse()} read. @return the number of entries inserted */
    public int importEntries() {
        ContentResolver resolver = context.getContentResolver();
        int total = events.size() + reminders.size();
        int done = 0;
        for (ContentValues reminder : reminders) {
            resolver.insert(EventUris.APP_EVENT, reminder);
            progress(++done, total);
        }
        if (!reminders.isEmpty()) {
            // Imported reminders and cards ring like saved ones.
            ReminderUtils.updateAllAlarms(context);
        }
        long calendarId = events.isEmpty() ? -1 : writableCalendar(resolver);
        if (calendarId < 0 && !events.isEmpty()) {
            Logger.error(TAG, "no writable calendar for " + events.size() + " events");
        } else {
            for (ContentValues event : events) {
                event.put(Events.CALENDAR_ID, calendarId);
                resolver.insert(Events.CONTENT_URI, event);
                progress(++done, total);
            }
        }
        if (listener != null) {
            listener.onComplete(done, total, uri);
            listener.onFinished(done, total);
        }
        return done;
    }

    private void progress(int done, int total) {
        if (listener != null) {
            listener.onProgress(done, total);
        }
    }

    private static long writableCalendar(ContentResolver resolver) {
        Cursor c = resolver.query(Calendars.CONTENT_URI, new String[] { Calendars._ID },
                Calendars.CALENDAR_ACCESS_LEVEL + ">=? AND " + Calendars.VISIBLE + "=1",
                new String[] { String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR) }, Calendars._ID);
        if (c == null) {
            return -1;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }
}
