/*
 * Exposes the app's SQLite tables birthday, reminder and sync through the ContentProvider
 * interface, under the authority com.lenovo.android.app.calendar. Each incoming URI is matched to
 * an integer code. The event sub-paths card, reminder, note, flight, remember, countdown and
 * pasttime all live in the single reminder table and are told apart by its type column, with
 * values 0 through 6. Insert and update stamp every non-sync row with a local and a
 * network-adjusted modification time before writing. After a matched write, observers of the URI
 * are notified. Queries go through SQLiteQueryBuilder with per-table projection maps, while
 * deletes and updates build their WHERE clauses by concatenating strings against the writable
 * database opened in onCreate.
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
import android.text.TextUtils;

import com.lenovo.android.calendar.extensions.PreferenceUtil;

import java.util.HashMap;

/**
 * Every operation uses dbHelper or database, so onCreate must have run before any query, insert,
 * update or delete reaches this instance.
 */
public class LeCalendarProvider extends ContentProvider {

    /**
     * Maps authority paths to codes; anything unlisted matches as UriMatcher.NO_MATCH. Delete,
     * query and update turn that into an IllegalArgumentException, and insert does the same
     * through checkUri.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Identity column maps handed to SQLiteQueryBuilder in query; when a caller passes a null
     * projection, the builder selects every column listed in the map for that table.
     */
    private static HashMap<String, String> birthdayProjectionMap;
    private static HashMap<String, String> reminderProjectionMap;
    private static HashMap<String, String> syncProjectionMap;

    /**
     * Shared helper from CalendarDatabaseHelper.getInstance; query opens its readable database
     * through it on each call.
     */
    private CalendarDatabaseHelper dbHelper = null;
    /**
     * Writable handle opened once in onCreate and used by insert, update and delete.
     */
    protected SQLiteDatabase database;
    /**
     * Holds the last value read from the time_offset_of_net preference; insert and update reload
     * it before each use, so no call depends on an earlier call's value.
     */
    private long timeOffset = 0;

    static {
        // In a pattern, # matches a numeric segment, so each "/#" code is an item URI whose last
        // segment ContentUris.parseId reads as the row id. Codes come in collection and item
        // pairs: 1/2 birthday, 11/12 all events, 13/14 sync, and the event sub-paths 3 through 10
        // and 15 through 20, each tied to one reminder type value.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "birthday", 1);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "birthday/#", 2);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event", 11);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/#", 12);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/reminder", 5);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/reminder/#", 6);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/note", 3);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/note/#", 4);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/card", 7);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/card/#", 8);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/flight", 9);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/flight/#", 10);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "sync", 13);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "sync/#", 14);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/remember", 15);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/remember/#", 16);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/countdown", 17);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/countdown/#", 18);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/pasttime", 19);
        uriMatcher.addURI("com.lenovo.android.app.calendar", "event/pasttime/#", 20);
    }

    static {
        // Columns of the birthday table that query will accept, mapped to themselves.
        birthdayProjectionMap = new HashMap<String, String>();
        birthdayProjectionMap.put("_id", "_id");
        birthdayProjectionMap.put("Name", "Name");
        birthdayProjectionMap.put("AlertTime", "AlertTime");
        birthdayProjectionMap.put("PhoneNum", "PhoneNum");
        birthdayProjectionMap.put("RawContactId", "RawContactId");
        birthdayProjectionMap.put("year", "year");
        birthdayProjectionMap.put("month", "month");
        birthdayProjectionMap.put("day", "day");
        birthdayProjectionMap.put("photo", "photo");
        birthdayProjectionMap.put("birthday_reminders", "birthday_reminders");
        birthdayProjectionMap.put("IsLunar", "IsLunar");
        birthdayProjectionMap.put("ignoreYear", "ignoreYear");
        birthdayProjectionMap.put("HasAlarm", "HasAlarm");
        birthdayProjectionMap.put("note", "note");
        birthdayProjectionMap.put("sex", "sex");
        birthdayProjectionMap.put("next_alarm_time", "next_alarm_time");
        birthdayProjectionMap.put("is_deleted", "is_deleted");
        birthdayProjectionMap.put("is_imported", "is_imported");
        birthdayProjectionMap.put("photo_uri", "photo_uri");
        birthdayProjectionMap.put("is_system_headicon", "is_system_headicon");
        birthdayProjectionMap.put("local_last_modified_time", "local_last_modified_time");
        birthdayProjectionMap.put("net_last_modified_time", "net_last_modified_time");
        birthdayProjectionMap.put("is_leap_month", "is_leap_month");
    }

    static {
        // Columns of the reminder table shared by all seven event kinds, including the flight and
        // card fields, mapped to themselves.
        reminderProjectionMap = new HashMap<String, String>();
        reminderProjectionMap.put("_id", "_id");
        reminderProjectionMap.put("Title", "Title");
        reminderProjectionMap.put("StartDate", "StartDate");
        reminderProjectionMap.put("DayOfMonth", "DayOfMonth");
        reminderProjectionMap.put("HasAlarm", "HasAlarm");
        reminderProjectionMap.put("Description", "Description");
        reminderProjectionMap.put("OtherDescription", "OtherDescription");

        reminderProjectionMap.put("card_reminders", "card_reminders");
        reminderProjectionMap.put("type", "type");

        reminderProjectionMap.put("alarm_time", "alarm_time");
        reminderProjectionMap.put("alarm_type", "alarm_type");
        reminderProjectionMap.put("SkipCount", "SkipCount");
        reminderProjectionMap.put("sms_id", "sms_id");
        reminderProjectionMap.put("flight_id", "flight_id");
        reminderProjectionMap.put("from_location", "from_location");
        reminderProjectionMap.put("to_location", "to_location");
        reminderProjectionMap.put("state", "state");
        reminderProjectionMap.put("org", "org");
        reminderProjectionMap.put("next_alarm_time", "next_alarm_time");
        reminderProjectionMap.put("local_last_modified_time", "local_last_modified_time");
        reminderProjectionMap.put("net_last_modified_time", "net_last_modified_time");
    }

    static {
        // Columns of the sync table, mapped to themselves.
        syncProjectionMap = new HashMap<String, String>();
        syncProjectionMap.put("_id", "_id");
        syncProjectionMap.put("cid", "cid");
        syncProjectionMap.put("sid", "sid");
        syncProjectionMap.put("username", "username");
        syncProjectionMap.put("type", "type");
        syncProjectionMap.put("ex1", "ex1");
        syncProjectionMap.put("ex2", "ex2");
        syncProjectionMap.put("ex3", "ex3");
        syncProjectionMap.put("ex4", "ex4");
        syncProjectionMap.put("ex5", "ex5");
    }

    @Override
    public boolean onCreate() {
        // Opening the writable database here means the database is created or upgraded when the
        // provider starts rather than on first use.
        dbHelper = CalendarDatabaseHelper.getInstance(getContext());
        database = dbHelper.getWritableDatabase();
        // Returning true tells the framework the provider loaded successfully.
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                // With a null selection, every row of the birthday table is removed, since
                // SQLiteDatabase.delete treats a null where clause as matching all rows.
                count = database.delete("birthday", selection, selectionArgs);
                break;
            case 2:
                // The matcher already guaranteed a numeric last segment, so parseId yields that
                // number; it is concatenated directly into the clause rather than bound as an
                // argument.
                long rowid = ContentUris.parseId(uri);
                count = database.delete("birthday",
                        "_id=" + rowid + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")")),
                        selectionArgs);
                break;
            case 5:
                selection = "type=1" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 6:
                long rowid_reminder = ContentUris.parseId(uri);
                selection = "_id=" + rowid_reminder + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 3:
                selection = "type=2" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 4:
                long rowid_note = ContentUris.parseId(uri);
                selection = "_id=" + rowid_note + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 8:
                long rowid_card = ContentUris.parseId(uri);
                selection = "_id=" + rowid_card + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 7:
                selection = "type=0" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 10:
                long rowid_flight = ContentUris.parseId(uri);
                selection = "_id=" + rowid_flight + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 9:
                selection = "type=3" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 11:
                // The plain event collection adds no type filter, so it deletes matching rows of
                // every kind.
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 12:
                long eventid = ContentUris.parseId(uri);
                selection = "_id=" + eventid + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 13:
                count = database.delete("sync", selection, selectionArgs);
                break;
            case 14:
                long svrid = ContentUris.parseId(uri);
                selection = "_id=" + svrid + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("sync", selection, selectionArgs);
                break;
            case 15:
                selection = "type=4" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 16:
                long rowid_remember = ContentUris.parseId(uri);
                selection = "_id=" + rowid_remember + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 17:
                selection = "type=5" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 18:
                long rowid_countdown = ContentUris.parseId(uri);
                selection = "_id=" + rowid_countdown + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 19:
                selection = "type=6" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            case 20:
                long rowid_pasttime = ContentUris.parseId(uri);
                selection = "_id=" + rowid_pasttime + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.delete("reminder", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri:" + uri);
        }
        // Reached only for matched URIs, since the default case throws. It notifies even when
        // count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    /**
     * Only insert calls this. It runs before insert's switch, so that switch's default case only
     * sees URIs that matched but are item forms.
     */
    private void checkUri(Uri uri) {
        int type = uriMatcher.match(uri);
        if (type == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown uri" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID = 0;
        Uri ret = null;
        // Both this and update_type hold the same match result; one selects the table and the
        // other decides whether to stamp timestamps.
        int type = uriMatcher.match(uri);

        // Sync rows carry no modification timestamps
        int update_type = uriMatcher.match(uri);
        if (update_type == 13
        ||update_type == 14) {
        } else {
            // The network time is the local time minus the stored offset. For example, a current
            // time of 1,000,000 ms with an offset of 250 stores net_last_modified_time 999,750 and
            // local_last_modified_time 1,000,000. With no preference set, the offset is 0 and both
            // columns are equal.
            long current_time = System.currentTimeMillis();
            timeOffset = PreferenceUtil.getLong(getContext(), "time_offset_of_net", 0L);
            // These puts modify the caller's ContentValues object in place, overriding any
            // timestamps it already carried.
            values.put("net_last_modified_time", (current_time - timeOffset));
            values.put("local_last_modified_time", current_time);
        }

        // Validation happens after stamping, so an unknown URI still leaves the timestamps added
        // to the caller's values before the exception.
        checkUri(uri);
        switch (type) {
            case 1:
                rowID = database.insert("birthday", null, values);
                ret = ContentUris.withAppendedId(CalendarContract2.BirthdayUris.APP_BIRTHDAY, rowID);
                break;
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
            case 15:
            case 17:
            case 19:
                rowID = database.insert("reminder", null, values);
                // Every event sub-kind returns an id under the generic event base URI, not under
                // its own sub-path.
                ret = ContentUris.withAppendedId(CalendarContract2.EventUris.APP_EVENT, rowID);
                break;
            case 13:
                rowID = database.insert("sync", null, values);
                ret = ContentUris.withAppendedId(CalendarContract2.SyncUris.APP_SYNC, rowID);
                break;
            default:
                throw new SQLException("Insert into db failed" + uri);
        }
        // SQLiteDatabase.insert returns -1 on failure. In that case, the URI built above is
        // discarded and no observer is notified.
        if (rowID < 0l) {
            ret = null;
        } else {
            getContext().getContentResolver().notifyChange(ret, null);
        }
        return ret;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 1:
                qb.setTables("birthday");
                qb.setProjectionMap(birthdayProjectionMap);
                break;
            case 2:
                long id = ContentUris.parseId(uri);
                qb.setTables("birthday");
                qb.setProjectionMap(birthdayProjectionMap);
                // The id goes first because "_id=?" precedes any placeholder in the caller's
                // selection.
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(id));
                qb.appendWhere("_id=?");
                break;

            case 11:
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                break;
            case 12:
                long eventId = ContentUris.parseId(uri);
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(eventId));
                qb.appendWhere("_id=?");
                break;

            case 7:
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                // Card rows are those with type 0. The value is bound as a string argument, and
                // SQLite compares it against the type column.
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(0));
                qb.appendWhere("type=?");
                break;
            case 8:
                long cardId = ContentUris.parseId(uri);
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(cardId));
                // This second prepend pushes the type value ahead of the id, matching the
                // placeholder order "type=? AND _id=?". Reversing the two calls would swap the
                // values.
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(0));
                qb.appendWhere("type=? AND _id=?");
                break;

            case 9:
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(3));
                qb.appendWhere("type=?");
                break;
            case 10:
                long flightId = ContentUris.parseId(uri);
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(flightId));
                // The same double prepend is used, with flight type 3 ending up at index 0.
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(3));
                qb.appendWhere("type=? AND _id=?");
                break;

            case 5:
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(1));
                qb.appendWhere("type=?");
                break;
            case 6:
                long reminderId = ContentUris.parseId(uri);
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(reminderId));
                // Reminder type 1 goes first, ahead of the row id.
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(1));
                qb.appendWhere("type=? AND _id=?");
                break;

            case 3:
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(2));
                qb.appendWhere("type=?");
                break;
            case 4:
                long noteId = ContentUris.parseId(uri);
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(noteId));
                // Note type 2 goes first, ahead of the row id.
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(2));
                qb.appendWhere("type=? AND _id=?");
                break;

            case 15:
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(4));
                qb.appendWhere("type=?");
                break;
            case 16:
                long rememberId = ContentUris.parseId(uri);
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(rememberId));
                // Remember type 4 goes first, ahead of the row id.
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(4));
                qb.appendWhere("type=? AND _id=?");
                break;

            case 17:
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(5));
                qb.appendWhere("type=?");
                break;
            case 18:
                long countdownId = ContentUris.parseId(uri);
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(countdownId));
                // Countdown type 5 goes first, ahead of the row id.
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(5));
                qb.appendWhere("type=? AND _id=?");
                break;

            case 19:
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(6));
                qb.appendWhere("type=?");
                break;
            case 20:
                long pasttimeId = ContentUris.parseId(uri);
                qb.setTables("reminder");
                qb.setProjectionMap(reminderProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(pasttimeId));
                // Pasttime type 6 goes first, ahead of the row id.
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(6));
                qb.appendWhere("type=? AND _id=?");
                break;

            case 13:
                qb.setTables("sync");
                qb.setProjectionMap(syncProjectionMap);
                break;
            case 14:
                long idSync = ContentUris.parseId(uri);
                qb.setTables("sync");
                qb.setProjectionMap(syncProjectionMap);
                selectionArgs = prependSelectionArg(selectionArgs, String.valueOf(idSync));
                qb.appendWhere("_id=?");
                break;
            default:
                throw new IllegalArgumentException("Unknown uri:" + uri);
        }
        // Reads go through the helper's readable database rather than the database field; both
        // come from the same helper instance.
        SQLiteDatabase result = dbHelper.getReadableDatabase();
        Cursor c = qb.query(result, projection, selection, selectionArgs, null, null, sortOrder);
        // Registers the cursor on this URI, so the notifyChange calls made by insert, update and
        // delete can tell its holder to requery.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Returns a new array with arg at index 0 followed by the caller's values; the input array is
     * left unchanged. A null input yields a one-element array. For example, {"a","b"} with "5"
     * gives {"5","a","b"}.
     */
    private String[] prependSelectionArg(String[] selectionArgs, String arg) {
        String[] ret = null;
        if (selectionArgs == null) {
            ret = new String[] {arg};
        } else {
            int length = selectionArgs.length + 1;
            ret = new String[length];
            ret[0] = arg;
            System.arraycopy(selectionArgs, 0, ret, 1, selectionArgs.length);
        }
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Sync rows carry no modification timestamps
        int update_type = uriMatcher.match(uri);
        if (update_type == 13
        ||update_type == 14) {
        } else {
            // This uses the same offset arithmetic as insert: local time is stored as-is, and the
            // network column gets local time minus the time_offset_of_net preference.
            long current_time = System.currentTimeMillis();
            timeOffset = PreferenceUtil.getLong(getContext(), "time_offset_of_net", 0L);
            // Because the stamps are put into values, every matched row receives identical
            // timestamps from this single call.
            values.put("net_last_modified_time", (current_time - timeOffset));
            values.put("local_last_modified_time", current_time);
        }

        int count = 0;
        switch (uriMatcher.match(uri)) {
            case 1:
                // The caller's selection and args pass through unchanged, so a null selection
                // updates every birthday row.
                count = database.update("birthday", values, selection, selectionArgs);
                break;
            case 2:
                long rowid = ContentUris.parseId(uri);
                count = database.update("birthday", values,
                            "_id=" + rowid + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")")),
                            selectionArgs);
                break;
            case 6:
                long rowid_reminder = ContentUris.parseId(uri);
                selection = "_id=" + rowid_reminder + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 5:
                selection = "type=1" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 4:
                long rowid_note = ContentUris.parseId(uri);
                selection = "_id=" + rowid_note + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 3:
                selection = "type=2" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 8:
                long rowid_card = ContentUris.parseId(uri);
                selection = "_id=" + rowid_card + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 7:
                selection = "type=0" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 10:
                long rowid_flight = ContentUris.parseId(uri);
                selection = "_id=" + rowid_flight + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 9:
                selection = "type=3" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 11:
                // The plain event collection adds no type filter, so matching rows of every kind
                // are updated.
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 12:
                long eventid = ContentUris.parseId(uri);
                selection = "_id=" + eventid + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 13:
                // Sync rows were not stamped above, so only the caller's values are written.
                count = database.update("sync", values, selection, selectionArgs);
                break;
            case 14:
                long svrid = ContentUris.parseId(uri);
                selection = "_id=" + svrid + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("sync", values, selection, selectionArgs);
                break;
            case 15:
                selection = "type=4" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 16:
                long rowid_remember = ContentUris.parseId(uri);
                selection = "_id=" + rowid_remember + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 17:
                selection = "type=5" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 18:
                long rowid_countdown = ContentUris.parseId(uri);
                selection = "_id=" + rowid_countdown + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 19:
                selection = "type=6" + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            case 20:
                long rowid_pasttime = ContentUris.parseId(uri);
                selection = "_id=" + rowid_pasttime + (TextUtils.isEmpty(selection) ? "" : (" AND (" + selection + ")"));
                count = database.update("reminder", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri:" + uri);
        }
        // Like delete, this notifies the URI as given, even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
