package host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * lacks: Calendars, Events, Reminders, Attendees and Instances (by time range and by Julian day)
 * in SQLite. Instances are expanded from each event's dtstart/dtend or duration and its rrule
 * (FREQ, INTERVAL, COUNT, UNTIL, BYDAY of WEEKLY). Only a sync adapter (caller_is_syncadapter)
 * may insert calendars and really delete events; other callers' changes mark events dirty and
 * their deletes mark them deleted, as on a device.
 */
public class CalendarProvider extends HostProvider {

    static final String AUTHORITY = "com.android.calendar";

    private static final String EVENT_COLUMNS = "calendar_id INTEGER, title TEXT, eventLocation TEXT,"
            + " description TEXT, organizer TEXT, eventColor INTEGER, dtstart INTEGER, dtend INTEGER,"
            + " eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT, allDay INTEGER NOT NULL DEFAULT 0,"
            + " rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, original_id INTEGER, original_sync_id TEXT,"
            + " originalInstanceTime INTEGER, originalAllDay INTEGER, accessLevel INTEGER DEFAULT 0,"
            + " availability INTEGER DEFAULT 0, guestsCanModify INTEGER DEFAULT 0,"
            + " guestsCanInviteOthers INTEGER DEFAULT 1, guestsCanSeeGuests INTEGER DEFAULT 1,"
            + " eventStatus INTEGER, hasAttendeeData INTEGER DEFAULT 0, selfAttendeeStatus INTEGER DEFAULT 0,"
            + " hasAlarm INTEGER DEFAULT 0, hasExtendedProperties INTEGER DEFAULT 0, lastDate INTEGER,"
            + " uid2445 TEXT, customAppPackage TEXT, customAppUri TEXT, _sync_id TEXT,"
            + " dirty INTEGER DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0";
    private static final String CALENDAR_VIEW_COLUMNS = "account_name, account_type, calendar_displayName,"
            + " calendar_color, calendar_access_level, ownerAccount, visible, sync_events, maxReminders,"
            + " calendar_timezone";

    private static final int CALENDARS = 1, CALENDAR_ID = 2, EVENTS = 3, EVENT_ID = 4, REMINDERS = 5,
            REMINDER_ID = 6, ATTENDEES = 7, ATTENDEE_ID = 8, INSTANCES = 9, INSTANCES_BY_DAY = 10;
    private static final String[] TABLES = { null, "calendars", "calendars", "events", "events",
            "reminders", "reminders", "attendees", "attendees" };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
        MATCHER.addURI(AUTHORITY, "events", EVENTS);
        MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
        MATCHER.addURI(AUTHORITY, "reminders/#", REMINDER_ID);
        MATCHER.addURI(AUTHORITY, "attendees", ATTENDEES);
        MATCHER.addURI(AUTHORITY, "attendees/#", ATTENDEE_ID);
        MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
        MATCHER.addURI(AUTHORITY, "instances/whenbyday/#/#", INSTANCES_BY_DAY);
    }

    public CalendarProvider() {
        super(AUTHORITY, "host_calendar.db");
    }

    @Override
    void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, _sync_id TEXT, dirty INTEGER DEFAULT 0, name TEXT,"
                + " calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
                + " ownerAccount TEXT, visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER DEFAULT 1,"
                + " maxReminders INTEGER DEFAULT 5, calendar_timezone TEXT, deleted INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + EVENT_COLUMNS + ")");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " minutes INTEGER DEFAULT -1, method INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER DEFAULT 0,"
                + " attendeeRelationship INTEGER DEFAULT 0, attendeeType INTEGER DEFAULT 0,"
                + " attendeeIdentity TEXT, attendeeIdNamespace TEXT)");
        db.execSQL("CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER,"
                + " begin INTEGER, end INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER,"
                + " endMinute INTEGER)");
        db.execSQL("CREATE VIEW view_events AS SELECT events.*, " + CALENDAR_VIEW_COLUMNS
                + ", COALESCE(eventColor, calendar_color) AS displayColor"
                + " FROM events JOIN calendars ON events.calendar_id = calendars._id");
        StringBuilder eventColumns = new StringBuilder();
        for (String column : (EVENT_COLUMNS + ", " + CALENDAR_VIEW_COLUMNS + ", displayColor").split(",")) {
            eventColumns.append(", view_events.").append(column.trim().split(" ")[0]);
        }
        db.execSQL("CREATE VIEW view_instances AS SELECT instances.*" + eventColumns
                + " FROM instances JOIN view_events ON view_events._id = instances.event_id");
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(MATCHER, uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor;
        if (match == INSTANCES || match == INSTANCES_BY_DAY) {
            long first = Long.parseLong(uri.getPathSegments().get(2));
            long last = Long.parseLong(uri.getPathSegments().get(3));
            String range;
            if (match == INSTANCES) {
                expandInstances(db, first, last);
                range = "begin<=" + last + " AND end>=" + first;
            } else {
                Time time = new Time();
                // One day more on each side: all-day events are laid out in UTC, not local time.
                long begin = time.setJulianDay((int) first - 1);
                long end = time.setJulianDay((int) last + 2);
                expandInstances(db, begin, end);
                range = "startDay<=" + last + " AND endDay>=" + first;
            }
            selection = and(range, selection);
            cursor = db.query("view_instances", projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            String table = match == EVENTS || match == EVENT_ID ? "view_events" : TABLES[match];
            cursor = db.query(table, projection, byId(uri, match % 2 == 0, selection), selectionArgs,
                    null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        // Filled here, while no other query can re-expand the instances.
        cursor.getCount();
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(MATCHER, uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean syncAdapter = isSyncAdapter(uri);
        values = new ContentValues(values);
        if (match == CALENDARS) {
            if (!syncAdapter) {
                throw new UnsupportedOperationException("Only a sync adapter may insert calendars: " + uri);
            }
            for (String key : new String[] { "account_name", "account_type" }) {
                if (!values.containsKey(key)) {
                    values.put(key, uri.getQueryParameter(key));
                }
            }
        } else if (match == EVENTS) {
            values.put("dirty", syncAdapter ? 0 : 1);
        } else if (match != REMINDERS && match != ATTENDEES) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        long id = db.insertOrThrow(TABLES[match], null, values);
        if (match == REMINDERS) {
            db.execSQL("UPDATE events SET hasAlarm=1 WHERE _id=?", new Object[] { values.get("event_id") });
        } else if (match == ATTENDEES) {
            db.execSQL("UPDATE events SET hasAttendeeData=1 WHERE _id=?", new Object[] { values.get("event_id") });
        }
        notifyChange();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(MATCHER, uri);
        if (match > ATTENDEE_ID) {
            throw new IllegalArgumentException("Cannot update " + uri);
        }
        if ((match == EVENTS || match == EVENT_ID) && !isSyncAdapter(uri)) {
            values = new ContentValues(values);
            values.put("dirty", 1);
        }
        int count = helper.getWritableDatabase().update(TABLES[match], values,
                byId(uri, match % 2 == 0, selection), selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(MATCHER, uri);
        if (match > ATTENDEE_ID) {
            throw new IllegalArgumentException("Cannot delete " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = byId(uri, match % 2 == 0, selection);
        int count;
        if ((match == EVENTS || match == EVENT_ID) && !isSyncAdapter(uri)) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            count = db.update("events", deleted, where, selectionArgs);
        } else {
            count = db.delete(TABLES[match], where, selectionArgs);
            // Rows that belonged to what is gone go with it.
            db.execSQL("DELETE FROM events WHERE calendar_id NOT IN (SELECT _id FROM calendars)");
            db.execSQL("DELETE FROM reminders WHERE event_id NOT IN (SELECT _id FROM events)");
            db.execSQL("DELETE FROM attendees WHERE event_id NOT IN (SELECT _id FROM events)");
        }
        notifyChange();
        return count;
    }

    /** Rebuilds the instances table with every occurrence of a live event that overlaps the range. */
    private void expandInstances(SQLiteDatabase db, long rangeBegin, long rangeEnd) {
        db.beginTransaction();
        try {
            db.delete("instances", null, null);
            Cursor events = db.query("events", new String[] { "_id", "dtstart", "dtend", "duration",
                    "allDay", "eventTimezone", "rrule" }, "deleted=0 AND dtstart IS NOT NULL", null,
                    null, null, null);
            try {
                while (events.moveToNext()) {
                    expandEvent(db, events, rangeBegin, rangeEnd);
                }
            } finally {
                events.close();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void expandEvent(SQLiteDatabase db, Cursor event, long rangeBegin, long rangeEnd) {
        long start = event.getLong(1);
        long length = event.isNull(2) ? parseDuration(event.getString(3)) : event.getLong(2) - start;
        boolean allDay = event.getInt(4) != 0;
        TimeZone zone = TimeZone.getTimeZone(allDay ? "UTC"
                : event.isNull(5) ? TimeZone.getDefault().getID() : event.getString(5));
        Map<String, String> rule = parseRule(event.getString(6));
        String freq = rule.get("FREQ");
        int interval = rule.containsKey("INTERVAL") ? Integer.parseInt(rule.get("INTERVAL")) : 1;
        int count = rule.containsKey("COUNT") ? Integer.parseInt(rule.get("COUNT")) : Integer.MAX_VALUE;
        long until = rule.containsKey("UNTIL") ? parseUntil(rule.get("UNTIL")) : Long.MAX_VALUE;
        String byDay = rule.get("BYDAY");
        Calendar first = Calendar.getInstance(zone);
        first.setTimeInMillis(start);
        int dayOfMonth = first.get(Calendar.DAY_OF_MONTH);
        int mondayOffset = (first.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int found = 0;
        // 40000 steps cover a daily rule for a century; a rule without FREQ gives one occurrence.
        for (int step = 0; found < count && step < 40000; step++) {
            Calendar occurrence = (Calendar) first.clone();
            if (freq == null) {
                count = 1;
            } else if ("DAILY".equals(freq)) {
                occurrence.add(Calendar.DAY_OF_YEAR, step * interval);
            } else if ("WEEKLY".equals(freq) && byDay == null) {
                occurrence.add(Calendar.DAY_OF_YEAR, 7 * step * interval);
            } else if ("WEEKLY".equals(freq)) {
                occurrence.add(Calendar.DAY_OF_YEAR, step);
                String day = DAYS[occurrence.get(Calendar.DAY_OF_WEEK) - 1];
                if (((step + mondayOffset) / 7) % interval != 0 || !byDay.contains(day)) {
                    continue;
                }
            } else if ("MONTHLY".equals(freq) || "YEARLY".equals(freq)) {
                occurrence.add("MONTHLY".equals(freq) ? Calendar.MONTH : Calendar.YEAR, step * interval);
                if (occurrence.get(Calendar.DAY_OF_MONTH) != dayOfMonth) {
                    continue;
                }
            } else {
                return;
            }
            long begin = occurrence.getTimeInMillis();
            if (begin > until || begin > rangeEnd) {
                return;
            }
            found++;
            if (begin + length >= rangeBegin) {
                insertInstance(db, event.getLong(0), begin, begin + length, allDay ? zone : TimeZone.getDefault());
            }
        }
    }

    private static final String[] DAYS = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

    private static void insertInstance(SQLiteDatabase db, long eventId, long begin, long end, TimeZone zone) {
        Time time = new Time(zone.getID());
        time.set(begin);
        int startDay = Time.getJulianDay(begin, time.gmtoff);
        int startMinute = time.hour * 60 + time.minute;
        time.set(end);
        int endDay = Time.getJulianDay(end, time.gmtoff);
        int endMinute = time.hour * 60 + time.minute;
        // An end at midnight belongs to the day before it.
        if (endMinute == 0 && endDay > startDay) {
            endMinute = 24 * 60;
            endDay--;
        }
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        values.put("begin", begin);
        values.put("end", end);
        values.put("startDay", startDay);
        values.put("endDay", endDay);
        values.put("startMinute", startMinute);
        values.put("endMinute", endMinute);
        db.insert("instances", null, values);
    }

    private static Map<String, String> parseRule(String rrule) {
        Map<String, String> rule = new HashMap<String, String>();
        if (!TextUtils.isEmpty(rrule)) {
            for (String part : rrule.split(";")) {
                int equals = part.indexOf('=');
                if (equals > 0) {
                    rule.put(part.substring(0, equals).trim().toUpperCase(), part.substring(equals + 1).trim());
                }
            }
        }
        return rule;
    }

    /** An RFC 2445 UNTIL: yyyyMMdd, or yyyyMMddTHHmmss[Z] (taken as UTC). */
    private static long parseUntil(String until) {
        Time time = new Time(Time.TIMEZONE_UTC);
        time.parse(until.endsWith("Z") || until.length() == 8 ? until : until + "Z");
        return time.toMillis(false);
    }

    private static final long[] UNIT_SECONDS = { 1, 60, 3600, 86400, 604800 };
    private static final Pattern DURATION = Pattern.compile("(\\d+)([WDHMS])");

    /** An RFC 2445 duration such as P1D, PT1H30M, P3600S or P2W, in milliseconds. */
    static long parseDuration(String duration) {
        long seconds = 0;
        if (duration != null) {
            Matcher part = DURATION.matcher(duration.toUpperCase());
            while (part.find()) {
                seconds += Long.parseLong(part.group(1)) * UNIT_SECONDS["SMHDW".indexOf(part.group(2))];
            }
        }
        return seconds * 1000;
    }
}
