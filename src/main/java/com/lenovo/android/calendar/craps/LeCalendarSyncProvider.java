/*
 * Exposes the birthday, reminder and sync tables of the calendar database through content URIs
 * under the sync authority, and re-arms alarms after writes made through it. Each call first maps
 * its URI through URI_MATCHER to a code. Collection codes for note, reminder, card, flight and
 * remember narrow the shared reminder table by a fixed type value, and single-row codes narrow by
 * the trailing row id. insert, update and delete use the writable database opened in onCreate, so
 * onCreate must run before them, while query asks the same helper for a readable one. After an
 * insert or update, listeners are notified and BirthdayUtils or ReminderUtils reschedules the
 * affected alarms, with scheduleReminderByType choosing the ReminderUtils call from a row's type.
 */
package com.lenovo.android.calendar.craps;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.android.calendar.birthday.BirthdayUtils;
import com.lenovo.android.calendar.reminder.ReminderUtils;

import java.util.HashMap;

public class LeCalendarSyncProvider extends ContentProvider {

    /**
     * Maps sync-authority paths to the MATCH_ codes below. URIs outside the table give
     * UriMatcher.NO_MATCH, which every switch sends to its default branch.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final int MATCH_BIRTHDAY = 1;
    private static final int MATCH_BIRTHDAY_ID = 2;
    private static final int MATCH_NOTE = 3;
    private static final int MATCH_NOTE_ID = 4;
    private static final int MATCH_REMINDER = 5;
    private static final int MATCH_REMINDER_ID = 6;
    private static final int MATCH_CARD = 7;
    private static final int MATCH_CARD_ID = 8;
    private static final int MATCH_FLIGHT = 9;
    private static final int MATCH_FLIGHT_ID = 10;
    private static final int MATCH_EVENT = 11;
    private static final int MATCH_EVENT_ID = 12;
    private static final int MATCH_SYNC = 13;
    private static final int MATCH_SYNC_ID = 14;
    private static final int MATCH_REMEMBER = 15;
    private static final int MATCH_REMEMBER_ID = 16;

    static {
        // Paths are registered only for SYNC_AUTHORITY, so URIs built on APP_AUTHORITY in
        // CalendarContract2 never match here. The path 'event/reminder' does not collide with
        // 'event/#', because '#' accepts only a numeric segment.
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "birthday", MATCH_BIRTHDAY);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "birthday/#", MATCH_BIRTHDAY_ID);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "event", MATCH_EVENT);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "event/#", MATCH_EVENT_ID);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "event/reminder", MATCH_REMINDER);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "event/reminder/#", MATCH_REMINDER_ID);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "event/note", MATCH_NOTE);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "event/note/#", MATCH_NOTE_ID);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "event/card", MATCH_CARD);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "event/card/#", MATCH_CARD_ID);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "event/flight", MATCH_FLIGHT);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "event/flight/#", MATCH_FLIGHT_ID);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "sync", MATCH_SYNC);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "sync/#", MATCH_SYNC_ID);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "event/remember", MATCH_REMEMBER);
        URI_MATCHER.addURI(CalendarContract2.SYNC_AUTHORITY, "event/remember/#", MATCH_REMEMBER_ID);
    }
    /**
     * Projection maps for SQLiteQueryBuilder, each mapping a column a caller may request to
     * itself. A plain column name that is not listed makes query throw IllegalArgumentException,
     * and a null projection selects every listed column.
     */
    private static HashMap<String, String> BIRTHDAY_PROJECTION_MAP;
    private static HashMap<String, String> REMINDER_PROJECTION_MAP;
    private static HashMap<String, String> SYNC_PROJECTION_MAP;

    static {
        BIRTHDAY_PROJECTION_MAP = new HashMap<String, String>();
        BIRTHDAY_PROJECTION_MAP.put(CalendarContract2.BirthdayUris._ID, CalendarContract2.BirthdayUris._ID);
        BIRTHDAY_PROJECTION_MAP.put("Name", "Name");
        BIRTHDAY_PROJECTION_MAP.put("AlertTime", "AlertTime");
        BIRTHDAY_PROJECTION_MAP.put("PhoneNum", "PhoneNum");
        BIRTHDAY_PROJECTION_MAP.put("RawContactId", "RawContactId");
        BIRTHDAY_PROJECTION_MAP.put("year", "year");
        BIRTHDAY_PROJECTION_MAP.put("month", "month");
        BIRTHDAY_PROJECTION_MAP.put("day", "day");
        BIRTHDAY_PROJECTION_MAP.put("photo", "photo");
        BIRTHDAY_PROJECTION_MAP.put("birthday_reminders", "birthday_reminders");
        BIRTHDAY_PROJECTION_MAP.put("IsLunar", "IsLunar");
        BIRTHDAY_PROJECTION_MAP.put("ignoreYear", "ignoreYear");
        BIRTHDAY_PROJECTION_MAP.put("HasAlarm", "HasAlarm");
        BIRTHDAY_PROJECTION_MAP.put("note", "note");
        BIRTHDAY_PROJECTION_MAP.put("sex", "sex");
        BIRTHDAY_PROJECTION_MAP.put("next_alarm_time", "next_alarm_time");
        BIRTHDAY_PROJECTION_MAP.put("is_deleted", "is_deleted");
        BIRTHDAY_PROJECTION_MAP.put("is_imported", "is_imported");
        BIRTHDAY_PROJECTION_MAP.put("photo_uri", "photo_uri");
        BIRTHDAY_PROJECTION_MAP.put("is_system_headicon", "is_system_headicon");
        BIRTHDAY_PROJECTION_MAP.put("local_last_modified_time", "local_last_modified_time");
        BIRTHDAY_PROJECTION_MAP.put("net_last_modified_time", "net_last_modified_time");

        // One map serves every reminder-table URI (event, note, reminder, card, flight, remember);
        // the type column is what tells those kinds apart.
        REMINDER_PROJECTION_MAP = new HashMap<String, String>();
        REMINDER_PROJECTION_MAP.put(CalendarContract2.EventUris._ID, CalendarContract2.EventUris._ID);
        REMINDER_PROJECTION_MAP.put("Title", "Title");
        REMINDER_PROJECTION_MAP.put("StartDate", "StartDate");
        REMINDER_PROJECTION_MAP.put("DayOfMonth", "DayOfMonth");
        REMINDER_PROJECTION_MAP.put("HasAlarm", "HasAlarm");
        REMINDER_PROJECTION_MAP.put("Description", "Description");
        REMINDER_PROJECTION_MAP.put("OtherDescription", "OtherDescription");
        REMINDER_PROJECTION_MAP.put("card_reminders", "card_reminders");
        REMINDER_PROJECTION_MAP.put("type", "type");
        REMINDER_PROJECTION_MAP.put("alarm_time", "alarm_time");
        REMINDER_PROJECTION_MAP.put("alarm_type", "alarm_type");
        REMINDER_PROJECTION_MAP.put("SkipCount", "SkipCount");
        REMINDER_PROJECTION_MAP.put("sms_id", "sms_id");
        REMINDER_PROJECTION_MAP.put("flight_id", "flight_id");
        REMINDER_PROJECTION_MAP.put("from_location","from_location");
        REMINDER_PROJECTION_MAP.put("to_location", "to_location");
        REMINDER_PROJECTION_MAP.put("state", "state");
        REMINDER_PROJECTION_MAP.put("org","org");
        REMINDER_PROJECTION_MAP.put("next_alarm_time","next_alarm_time");
        REMINDER_PROJECTION_MAP.put("local_last_modified_time","local_last_modified_time");
        REMINDER_PROJECTION_MAP.put("net_last_modified_time","net_last_modified_time");

        // Columns readable through the sync and sync/# URIs.
        SYNC_PROJECTION_MAP = new HashMap<String, String>();
        SYNC_PROJECTION_MAP.put(CalendarContract2.SyncUris._ID, CalendarContract2.SyncUris._ID);
        SYNC_PROJECTION_MAP.put("cid", "cid");
        SYNC_PROJECTION_MAP.put("sid", "sid");
        SYNC_PROJECTION_MAP.put("username", "username");
        SYNC_PROJECTION_MAP.put("type", "type");
        SYNC_PROJECTION_MAP.put("ex1", "ex1");
        SYNC_PROJECTION_MAP.put("ex2", "ex2");
        SYNC_PROJECTION_MAP.put("ex3", "ex3");
        SYNC_PROJECTION_MAP.put("ex4", "ex4");
        SYNC_PROJECTION_MAP.put("ex5", "ex5");
    }

    /**
     * Set in onCreate. query reads through it, while the write methods use the database field
     * instead.
     */
    private CalendarDatabaseHelper dbHelper = null;

    /**
     * Writable handle opened once in onCreate and shared by insert, update, delete and
     * scheduleReminderById.
     */
    protected SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        dbHelper = CalendarDatabaseHelper.getInstance(getContext());
        // Opened eagerly, so the write methods use the field directly without opening or
        // null-checking it themselves.
        database = dbHelper.getWritableDatabase();
        return true;
    }

    /**
     * Deletes the rows chosen by the URI combined with the caller's selection and returns the
     * count from SQLite. On collection URIs the caller's selection is wrapped in parentheses after
     * the fixed filter, so 'a=1 OR b=2' on event/note becomes 'type=2 AND (a=1 OR b=2)' and cannot
     * reach rows of other types. No alarm is rescheduled here, unlike in insert and update.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = 0;
        int match = URI_MATCHER.match(uri);
        switch (match) {
            /** sync.calendar.birthday */
            case MATCH_BIRTHDAY:
                // With a null or empty selection, every birthday row is removed.
                rows = database.delete("birthday", selection, selectionArgs);
                break;
            case MATCH_BIRTHDAY_ID:
                // The id is written into the SQL text rather than bound as an argument, so
                // selectionArgs still line up with the caller's own placeholders.
                long birthdayId = ContentUris.parseId(uri);
                // For example, birthday/7 with selection 'Name=?' gives '_id=7 AND (Name=?)', and
                // with an empty selection just '_id=7'.
                rows = database.delete("birthday", BaseColumns._ID + "=" + birthdayId + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
                        selectionArgs);
                break;
            /** sync.calendar.event.note */
            case MATCH_NOTE:
                // Notes are the reminder rows with type=2. The filter is literal text, so it adds
                // no placeholder and needs no extra argument.
                selection = "type=2"
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                rows = database.delete("reminder", selection, selectionArgs);
                break;
            case MATCH_NOTE_ID:
                long noteId = ContentUris.parseId(uri);
                // Any reminder row with this _id matches, whatever its type.
                selection = BaseColumns._ID + "=" + noteId
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                rows = database.delete("reminder", selection, selectionArgs);
                break;
            /** sync.calendar.event.reminder */
            case MATCH_REMINDER:
                // In the cases below, plain reminders use type=1, cards type=0, flights type=3 and
                // remember rows type=4.
                selection = "type=1"
                        + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                rows = database.delete("reminder", selection, selectionArgs);
                break;
            case MATCH_REMINDER_ID:
                long reminderId = ContentUris.parseId(uri);
                selection = BaseColumns._ID + "=" + reminderId
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                rows = database.delete("reminder", selection, selectionArgs);
                break;
            /** sync.calendar.event.card */
            case MATCH_CARD:
                selection = "type=0"
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                rows = database.delete("reminder", selection, selectionArgs);
                break;
            case MATCH_CARD_ID:
                long cardId = ContentUris.parseId(uri);
                selection = BaseColumns._ID + "=" + cardId
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                rows = database.delete("reminder", selection, selectionArgs);
                break;
                /* sync.calendar.event.flight */
            case MATCH_FLIGHT:
                selection = "type=3"
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                rows = database.delete("reminder", selection, selectionArgs);
                break;
            case MATCH_FLIGHT_ID:
                long flightId = ContentUris.parseId(uri);
                selection = BaseColumns._ID + "=" + flightId
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                rows = database.delete("reminder", selection, selectionArgs);
                break;
                /* sync.calendar.event */
            case MATCH_EVENT:
                // The event collection covers the whole reminder table with no type filter, so an
                // empty selection deletes every kind.
                rows = database.delete("reminder", selection, selectionArgs);
                break;
            case MATCH_EVENT_ID:
                long eventId = ContentUris.parseId(uri);
                selection = BaseColumns._ID + "=" + eventId
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                rows = database.delete("reminder", selection, selectionArgs);
                break;
                /*** sync.calendar.sync*/
            case MATCH_SYNC:
                // With an empty selection, the whole sync table is cleared.
                rows = database.delete("sync", selection, selectionArgs);
                break;
            case MATCH_SYNC_ID:
                long syncId = ContentUris.parseId(uri);
                selection = BaseColumns._ID + "=" + syncId
                + (TextUtils.isEmpty(selection) ? "" : " AND ("
                        + selection + ")");
                rows = database.delete("sync", selection, selectionArgs);
                break;
            case MATCH_REMEMBER:
                selection = "type=4"
                        + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                rows = database.delete("reminder", selection, selectionArgs);
                break;
            case MATCH_REMEMBER_ID:
                long rememberId = ContentUris.parseId(uri);
                selection = BaseColumns._ID + "=" + rememberId
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                rows = database.delete("reminder", selection, selectionArgs);
                break;
            // Unmatched URIs throw before notifyChange, so no listener hears of a change.
            default:
                throw new IllegalArgumentException("Unknown uri:" + uri);
        }
        // Observers of the requested URI are notified even when rows is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return rows;
    }

    /**
     * Throws IllegalArgumentException for URIs the matcher does not know. insert calls it; the
     * other operations reach the same outcome through their default branch.
     */
    private void validateUri(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if(match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri" + uri);
        }
    }
    /**
     * Returns null for every URI, so no MIME type is reported.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }
    /**
     * Inserts values into the table the URI names and returns the new row's URI, or null if SQLite
     * reports a failure. All six event-kind URIs write to the same reminder table, and the URI
     * adds no type, so a row's kind comes only from a type key in values. The returned URI is
     * always built on SYNC_EVENT: an insert through event/flight that gets id 12 returns
     * .../event/12.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        int match = URI_MATCHER.match(uri);
        long id = -1;
        // Unknown URIs fail here, so the default branch below is reached only by the single-row
        // URIs, which cannot be inserted into.
        validateUri(uri);
        switch(match){
        case MATCH_BIRTHDAY:
            // SQLiteDatabase.insert returns -1 on failure instead of throwing; the check below
            // turns that into a null result.
            id = database.insert("birthday", null, values);
            result = ContentUris.withAppendedId(CalendarContract2.BirthdayUris.SYNC_BIRTHDAY, id);
            break;
        case MATCH_REMINDER:
        case MATCH_NOTE:
        case MATCH_CARD:
        case MATCH_FLIGHT:
        case MATCH_EVENT:
        case MATCH_REMEMBER:
            id = database.insert("reminder", null, values);
            result = ContentUris.withAppendedId(CalendarContract2.EventUris.SYNC_EVENT, id);
            break;
        case MATCH_SYNC:
            id = database.insert("sync", null, values);
            result = ContentUris.withAppendedId(CalendarContract2.SyncUris.SYNC_SYNC, id);
            break;
        default:
            throw new SQLException("Insert into db failed" + uri);
        }
        // A failed insert returns null without notifying anyone or touching any alarm.
        if(id < 0) {
            result = null;
        } else {
            // Notification goes to the new row's URI rather than to the URI passed in.
            getContext().getContentResolver().notifyChange(result, null);
            Log.i("LeCalendarSyncProvider", "yykkmm insert from sync");
            // A birthday gets its alarm set from the stored row, looked up by the new id.
            if(match == MATCH_BIRTHDAY) {
                BirthdayUtils.updateBirthdayAlarm(getContext(), id);
            } else if(match != MATCH_SYNC && values.containsKey("type")) {
                // getAsInteger also converts a numeric string, so a type of "3" schedules a flight
                // alarm.
                int type = values.getAsInteger("type");
                scheduleReminderByType(type, id);
            }
        }
        return result;
    }

    // Reschedules the alarm of a reminder row according to its type column.
    private void scheduleReminderByType(int type, long id) {
        // Type 2, the value notes use, and any other value without a case fall through with no
        // alarm call. Types 5 and 6 are handled here even though no URI in URI_MATCHER filters by
        // them.
        switch(type) {
            case 0:
                ReminderUtils.updateCreditCardAlarm( getContext(), id);
                break;
            case 1:
                ReminderUtils.setReminderAlarm(getContext(),id);
                break;
            case 3:
                ReminderUtils.updateFlyAlarm(getContext(), id);
                break;
            case 4:
                ReminderUtils.updateRememberAlarm(getContext(), id);
                break;
            case 5:
                ReminderUtils.updateCountdownAlarm(getContext(), id);
                break;
            case 6:
                ReminderUtils.updatePasttimeAlarm(getContext(), id);
                break;
        }
    }
    /**
     * Builds the query with SQLiteQueryBuilder. The URI fixes the table, the projection map and a
     * WHERE prefix, and the builder ANDs the caller's selection after that prefix. Because the
     * appendWhere text comes first, appendSelectionArg puts the values for its placeholders in
     * front of the caller's selectionArgs.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        long id;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch(URI_MATCHER.match(uri)) {
        case MATCH_BIRTHDAY:
            qb.setTables("birthday");
            qb.setProjectionMap(BIRTHDAY_PROJECTION_MAP);
            break;
        case MATCH_BIRTHDAY_ID:
            id = ContentUris.parseId(uri);
            qb.setTables("birthday");
            qb.setProjectionMap(BIRTHDAY_PROJECTION_MAP);
            // Unlike in delete and update, the id here is bound as an argument and not written
            // into the SQL text.
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(id));
            qb.appendWhere(BaseColumns._ID + "=?");
            break;
        case MATCH_NOTE:
            qb.setTables("reminder");
            qb.setProjectionMap(REMINDER_PROJECTION_MAP);
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(2));
            qb.appendWhere("type=?");
            break;
        case MATCH_NOTE_ID:
            id = ContentUris.parseId(uri);
            qb.setTables("reminder");
            qb.setProjectionMap(REMINDER_PROJECTION_MAP);
            // Two front insertions leave the array as [type, id, caller args...]. For event/note/5
            // with caller args ['x'], the id call gives ['5','x'] and the type call gives
            // ['2','5','x'], matching 'type=? AND _id=?' followed by the caller's placeholders.
            // Reversing the two calls would bind 5 to type.
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(id));
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(2));
            qb.appendWhere("type=? AND " + BaseColumns._ID + "=?");
            break;
        case MATCH_REMINDER:
            qb.setTables("reminder");
            qb.setProjectionMap(REMINDER_PROJECTION_MAP);
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(1));
            qb.appendWhere("type=?");
            break;
        case MATCH_REMINDER_ID:
            id = ContentUris.parseId(uri);
            qb.setTables("reminder");
            qb.setProjectionMap(REMINDER_PROJECTION_MAP);
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(id));
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(1));
            qb.appendWhere("type=? AND " + BaseColumns._ID + "=?");
            break;
        case MATCH_CARD:
            qb.setTables("reminder");
            qb.setProjectionMap(REMINDER_PROJECTION_MAP);
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(0));
            qb.appendWhere("type=?");
            break;
        case MATCH_CARD_ID:
            id = ContentUris.parseId(uri);
            qb.setTables("reminder");
            qb.setProjectionMap(REMINDER_PROJECTION_MAP);
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(id));
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(0));
            qb.appendWhere("type=? AND " + BaseColumns._ID + "=?");
            break;
        case MATCH_FLIGHT:
            qb.setTables("reminder");
            qb.setProjectionMap(REMINDER_PROJECTION_MAP);
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(3));
            qb.appendWhere("type=?");
            break;
        case MATCH_FLIGHT_ID:
            id = ContentUris.parseId(uri);
            qb.setTables("reminder");
            qb.setProjectionMap(REMINDER_PROJECTION_MAP);
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(id));
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(3));
            qb.appendWhere("type=? AND "+BaseColumns._ID + "=?");
            break;
        // Reads every reminder row with no type filter; the caller's selection and args pass
        // through unchanged.
        case MATCH_EVENT:
            qb.setTables("reminder");
            qb.setProjectionMap(REMINDER_PROJECTION_MAP);
            break;
        case MATCH_EVENT_ID:
            id = ContentUris.parseId(uri);
            qb.setTables("reminder");
            qb.setProjectionMap(REMINDER_PROJECTION_MAP);
            selectionArgs = appendSelectionArg(selectionArgs,String.valueOf(id));
            qb.appendWhere(BaseColumns._ID + "=?");
            break;
        case MATCH_SYNC:
            qb.setTables("sync");
            qb.setProjectionMap(SYNC_PROJECTION_MAP);
            break;
        case MATCH_SYNC_ID:
            id = ContentUris.parseId(uri);
            qb.setTables("sync");
            qb.setProjectionMap(SYNC_PROJECTION_MAP);
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(id));
            qb.appendWhere(CalendarContract2.SyncUris._ID + "=?");
            break;
        case MATCH_REMEMBER:
            qb.setTables("reminder");
            qb.setProjectionMap(REMINDER_PROJECTION_MAP);
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(4));
            qb.appendWhere("type=?");
            break;
        case MATCH_REMEMBER_ID:
            id = ContentUris.parseId(uri);
            qb.setTables("reminder");
            qb.setProjectionMap(REMINDER_PROJECTION_MAP);
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(id));
            selectionArgs = appendSelectionArg(selectionArgs, String.valueOf(4));
            qb.appendWhere("type=? AND "+BaseColumns._ID + "=?");
            break;
        default:
            throw new IllegalArgumentException("Unknown uri:" + uri);
        }

        // Reads go through a handle requested from the helper on each call, not through the
        // database field.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        // No GROUP BY or HAVING is used, and a null sortOrder leaves the row order to SQLite.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the requested URI, so a later notifyChange on that URI tells the
        // cursor's observers that its data changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    // Puts arg in front of the existing selection arguments.
    private String[] appendSelectionArg(String[] selectionArgs, String arg) {
        String[] newSelectionArgs;
        // A null input becomes a one-element array, so callers may pass no arguments at all.
        if (selectionArgs == null) {
            newSelectionArgs = new String[] {arg};
        } else {
            // The input array is left untouched. A new array one element longer gets arg at index
            // 0 and the old args at 1..n, so ['a','b'] plus 'id' gives ['id','a','b'].
            final int newLength = selectionArgs.length + 1;
            newSelectionArgs = new String[newLength];
            newSelectionArgs[0] = arg;
            System.arraycopy(selectionArgs, 0, newSelectionArgs, 1, selectionArgs.length);
        }
        return newSelectionArgs;
    }

    /**
     * Updates rows chosen exactly as delete chooses them and returns the count from SQLite. It
     * then notifies observers and reschedules alarms according to how wide the change was.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int rows = 0;
        int match = URI_MATCHER.match(uri);
        switch (match) {
        /**sync.calendar.birthday */
        case MATCH_BIRTHDAY:
            rows = database.update("birthday", values, selection, selectionArgs);
            break;
        case MATCH_BIRTHDAY_ID:
            long birthdayId = ContentUris.parseId(uri);
            rows = database.update("birthday", values,
                    BaseColumns._ID + "=" + birthdayId + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection
                            + ")"), selectionArgs);
            break;
            /** sync.calendar.event.note*/
        case MATCH_NOTE:
            selection = "type=2"
            + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            rows = database.update("reminder", values, selection, selectionArgs);
            break;
        case MATCH_NOTE_ID:
            long noteId = ContentUris.parseId(uri);
            selection = BaseColumns._ID + "=" + noteId
            + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            rows = database.update("reminder",
                    values, selection, selectionArgs);
            break;
            /* sync.calendar.event.reminder */
        case MATCH_REMINDER:
            selection = "type=1"
            + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            rows = database.update("reminder", values, selection, selectionArgs);
            break;
        case MATCH_REMINDER_ID:
            long reminderId = ContentUris.parseId(uri);
            selection = BaseColumns._ID + "=" + reminderId
            + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            rows = database.update("reminder", values, selection, selectionArgs);
            break;
            /** sync.calendar.event.card*/
        case MATCH_CARD:
            selection = "type=0"
                    + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
                rows = database.update("reminder", values, selection, selectionArgs);
            break;
        case MATCH_CARD_ID:
            long cardId = ContentUris.parseId(uri);
            selection = BaseColumns._ID + "=" + cardId
            + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            rows = database.update("reminder", values,
                    selection, selectionArgs);
            break;
            /** sync.calendar.event.flight*/
        case MATCH_FLIGHT:
            selection = "type=3"
                    + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            rows = database.update("reminder", values, selection, selectionArgs);

            break;
        case MATCH_FLIGHT_ID:
            long flightId = ContentUris.parseId(uri);
            selection = BaseColumns._ID + "=" + flightId
            + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            rows = database.update("reminder", values,
                    selection, selectionArgs);
            break;
            /** sync.calendar.event */
        case MATCH_EVENT:
            // Applies values to every reminder row matching the caller's selection, of any type.
            rows = database.update("reminder", values, selection, selectionArgs);
            break;
        case MATCH_EVENT_ID:
            long eventId = ContentUris.parseId(uri);
            selection = BaseColumns._ID + "=" + eventId
            + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            rows = database.update("reminder", values, selection, selectionArgs);
            break;
            /** sync.calendar.sync*/
        case MATCH_SYNC:
            // Sync rows carry no alarms, so this branch is followed only by the notification.
            rows = database.update("sync", values, selection, selectionArgs);
            break;
        case MATCH_SYNC_ID:
            long syncId = ContentUris.parseId(uri);
            selection = BaseColumns._ID + "=" + syncId
            + (TextUtils.isEmpty(selection) ? "" : " AND ("
                    + selection + ")");
            rows = database.update("sync",
                    values, selection, selectionArgs);
            break;
        case MATCH_REMEMBER:
            selection = "type=4"
                    + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            rows = database.update("reminder", values, selection, selectionArgs);
            break;
        case MATCH_REMEMBER_ID:
            long rememberId = ContentUris.parseId(uri);
            selection = BaseColumns._ID + "=" + rememberId
            + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            rows = database.update("reminder", values, selection, selectionArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown uri:" + uri);
        }
        // Runs even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        Log.i("LeCalendarSyncProvider", "yykkmm update from sync");
        // A single birthday is re-armed by id. A single reminder-table row is re-armed from its
        // stored type, read after the update so a changed type takes effect. An update on the
        // birthday or event collection re-arms all alarms of that kind. Collection updates on
        // note, reminder, card, flight and remember, and any sync update, reschedule nothing.
        if (MATCH_BIRTHDAY_ID == match) { // single item update
            long id = ContentUris.parseId(uri);
            BirthdayUtils.updateBirthdayAlarm(getContext(), id);
        } else if (MATCH_EVENT_ID == match || MATCH_REMINDER_ID == match || MATCH_NOTE_ID == match
                || MATCH_CARD_ID == match || MATCH_FLIGHT_ID == match || MATCH_REMEMBER_ID == match) {
            scheduleReminderById(database, ContentUris.parseId(uri));
        } else if (MATCH_BIRTHDAY == match){
            BirthdayUtils.updateAllBirthdayAlarms(getContext());
        } else if (MATCH_EVENT == match) {
            ReminderUtils.updateAllAlarms(getContext());
        }
        return rows;
    }

    // Looks up the type of the reminder row and reschedules its alarm.
    private void scheduleReminderById(SQLiteDatabase db, long id) {
        Cursor cursor = null;
        // -1 means no type was read. It stays -1 when the id has no row or the query throws, and
        // then no alarm is touched.
        int type = -1;
        try {
            // Reads through the handle passed in, the writable database, so the type reflects the
            // update just made.
            cursor = db.query("reminder", new String[] { "type" },
                    BaseColumns._ID + "=?", new String[] { String.valueOf(id) }, null, null, null);
            // moveToFirst is false for an empty result. Only the first row's type is used.
            if (cursor != null && cursor.moveToFirst()) {
                type = cursor.getInt(0);
            }
        } catch (Exception e) {
        } finally {
            // Closed in finally, so the cursor is released even when reading fails.
            if (cursor != null) {
                cursor.close();
            }
        }
        if (type != -1) {
            scheduleReminderByType(type, id);
        }
    }
}
