package host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's SMS provider (authority sms), which Robolectric lacks: the messages of
 * content://sms and of its inbox, sent, draft and outbox folders (message types 1 to 4), in SQLite.
 * As on a device, a message inserted into a folder takes that folder's type, a message without a
 * date takes the current time, one without a thread joins the thread of its address (or a new one),
 * and lists come newest first. The threads table holds the conversations.
 */
public class SmsProvider extends HostProvider {

    static final String AUTHORITY = "sms";

    private static final String[] FOLDERS = { "inbox", "sent", "draft", "outbox" };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Codes: 0 all messages, 1 to 4 a folder (its message type), code + 10 one message.
        MATCHER.addURI(AUTHORITY, null, 0);
        MATCHER.addURI(AUTHORITY, "#", 10);
        for (int i = 0; i < FOLDERS.length; i++) {
            MATCHER.addURI(AUTHORITY, FOLDERS[i], i + 1);
            MATCHER.addURI(AUTHORITY, FOLDERS[i] + "/#", i + 11);
        }
    }

    public SmsProvider() {
        super(AUTHORITY, "host_sms.db");
    }

    @Override
    void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER NOT NULL DEFAULT 0,"
                + " read INTEGER NOT NULL DEFAULT 0, seen INTEGER NOT NULL DEFAULT 0,"
                + " status INTEGER NOT NULL DEFAULT -1, type INTEGER NOT NULL DEFAULT 1, subject TEXT, body TEXT,"
                + " service_center TEXT, locked INTEGER NOT NULL DEFAULT 0)");
        // the conversations, kept by triggers as the device keeps them: a message's insert dates its
        // thread now, a delete dates it by its latest message and drops it once empty
        db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER, recipient_ids TEXT)");
        db.execSQL("CREATE TRIGGER sms_insert AFTER INSERT ON sms BEGIN"
                + " INSERT OR IGNORE INTO threads (_id, recipient_ids) VALUES (new.thread_id, new.address);"
                + " UPDATE threads SET date = strftime('%s', 'now') * 1000 WHERE _id = new.thread_id; END");
        db.execSQL("CREATE TRIGGER sms_delete AFTER DELETE ON sms BEGIN"
                + " UPDATE threads SET date = (SELECT MAX(date) FROM sms WHERE thread_id = old.thread_id)"
                + " WHERE _id = old.thread_id;"
                + " DELETE FROM threads WHERE _id = old.thread_id"
                + " AND NOT EXISTS (SELECT 1 FROM sms WHERE thread_id = old.thread_id); END");
    }

    /** The selection narrowed to the message of an item URI and to the type of a folder URI. */
    private static String where(Uri uri, String selection) {
        int match = match(MATCHER, uri);
        int folder = match % 10;
        return byId(uri, match >= 10, folder == 0 ? selection : and("type=" + folder, selection));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query("sms", projection, where(uri, selection), selectionArgs,
                null, null, sortOrder == null ? "date DESC" : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int folder = match(MATCHER, uri);
        if (folder >= 10) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        values = new ContentValues(values);
        if (folder != 0) {
            values.put("type", folder);
        }
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        if (!values.containsKey("thread_id")) {
            String address = values.getAsString("address");
            values.put("thread_id", DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT thread_id FROM sms"
                    + " WHERE address=? LIMIT 1), (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))",
                    new String[] { address == null ? "" : address }));
        }
        long id = db.insertOrThrow("sms", null, values);
        notifyChange();
        return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("sms", values, where(uri, selection), selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("sms", where(uri, selection), selectionArgs);
        notifyChange();
        return count;
    }
}
