package com.lenovo.android.calendar.vcalendar;

import android.content.Context;
import android.provider.CalendarContract.Events;

import com.lenovo.android.calendar.vcal.Logger;
import com.lenovo.android.calendar.vcalendar.event.CalendarEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes one event of the system calendar to a vCalendar 1.0 file (one VEVENT). Times are in UTC,
 * an all-day event's as dates; text that is not plain ASCII is written QUOTED-PRINTABLE in UTF-8.
 */
public class VCalendarComposer {

    private final File file;
    private final Context context;
    private final ProgressListener2 listener;

    public VCalendarComposer(File file, Context context, int id, ProgressListener2 listener) {
        this.file = file;
        this.context = context;
        this.listener = listener;
    }

    /** @return false when the event is gone or the file cannot be written */
    public boolean composeEvent(int id) {
        listener.onStart(1);
        ArrayList<CalendarEvent> found = CalendarEvent.query(context, Events._ID + "=?",
                new String[] { String.valueOf(id) });
        boolean ok = !found.isEmpty() && write(file, "VEVENT", vevent(found.get(0)));
        listener.onComplete(ok ? 1 : 0, 1, file);
        listener.onFinished(1, 1);
        return ok;
    }

    private static String vevent(CalendarEvent event) {
        StringBuilder out = new StringBuilder();
        property(out, "SUMMARY", event.title);
        property(out, "DESCRIPTION", event.description);
        property(out, "LOCATION", event.location);
        property(out, "DTSTART", formatTime(event.dtstart, event.allDay));
        if (event.dtend != 0) {
            property(out, "DTEND", formatTime(event.dtend, event.allDay));
        }
        property(out, "DURATION", event.duration);
        property(out, "RRULE", event.rrule);
        return out.toString();
    }

    /** yyyyMMdd for an all-day time, else yyyyMMddTHHmmssZ, both in UTC. */
    static String formatTime(long millis, boolean allDay) {
        SimpleDateFormat format = new SimpleDateFormat(allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Appends "NAME:value", quoted-printable where the value is not printable ASCII; skips empty values. */
    static void property(StringBuilder out, String name, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        StringBuilder encoded = new StringBuilder();
        boolean plain = true;
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            if (b >= 32 && b < 127 && b != '=') {
                encoded.append((char) b);
            } else {
                encoded.append(String.format(Locale.US, "=%02X", b & 0xff));
                plain = false;
            }
        }
        out.append(name).append(plain ? ":" : ";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:")
                .append(encoded).append("\r\n");
    }

    /** Writes the properties as the one entry of a VCALENDAR. */
    static boolean write(File file, String component, String properties) {
        String text = "BEGIN:VCALENDAR\r\nVERSION:1.0\r\nBEGIN:" + component + "\r\n" + properties
                + "END:" + component + "\r\nEND:VCALENDAR\r\n";
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.error("VCalendarComposer", "cannot write " + file + ": " + e);
            return false;
        }
    }
}
