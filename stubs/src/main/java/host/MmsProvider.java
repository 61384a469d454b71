package host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's MMS provider (authority mms), which Robolectric lacks: the messages
 * (pdu) of content://mms, their addresses (content://mms/N/addr) and parts (content://mms/N/part,
 * one part as content://mms/part/N, whose bytes are read and written as a file) in SQLite, with
 * the columns of the device's tables in their order. Deleting messages deletes their addresses
 * and parts.
 */
public class MmsProvider extends HostProvider {

    static final String AUTHORITY = "mms";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Codes: 0 messages, 1 one message, 2 a message's addresses, 3 a message's parts, 4 one part.
        MATCHER.addURI(AUTHORITY, null, 0);
        MATCHER.addURI(AUTHORITY, "#", 1);
        MATCHER.addURI(AUTHORITY, "#/addr", 2);
        MATCHER.addURI(AUTHORITY, "#/part", 3);
        MATCHER.addURI(AUTHORITY, "part/#", 4);
    }

    private static final String[] TABLES = { "pdu", "pdu", "addr", "part", "part" };

    public MmsProvider() {
        super(AUTHORITY, "host_mms.db");
    }

    @Override
    void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER,"
                + " msg_box INTEGER, read INTEGER NOT NULL DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER,"
                + " ct_t TEXT, m_cls TEXT, m_type INTEGER, locked INTEGER NOT NULL DEFAULT 0,"
                + " seen INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER,"
                + " address TEXT, type INTEGER, charset INTEGER)");
        db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0,"
                + " ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
    }

    /** The selection narrowed to the row, or to the message, that the URI names. */
    private static String where(Uri uri, String selection) {
        int match = match(MATCHER, uri);
        String message = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        switch (match) {
            case 2:
                return and("msg_id=" + Long.parseLong(message), selection);
            case 3:
                return and("mid=" + Long.parseLong(message), selection);
            default:
                return byId(uri, match == 1 || match == 4, selection);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(TABLES[match(MATCHER, uri)], projection,
                where(uri, selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(MATCHER, uri);
        values = new ContentValues(values);
        if (match == 2) {
            values.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
        } else if (match == 3) {
            values.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
        } else if (match != 0) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        long id = helper.getWritableDatabase().insertOrThrow(TABLES[match], null, values);
        notifyChange();
        if (match == 3) {
            return Uri.parse("content://" + AUTHORITY + "/part/" + id);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(TABLES[match(MATCHER, uri)], values, where(uri, selection),
                selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = db.delete(TABLES[match(MATCHER, uri)], where(uri, selection), selectionArgs);
        db.execSQL("DELETE FROM addr WHERE msg_id NOT IN (SELECT _id FROM pdu)");
        db.execSQL("DELETE FROM part WHERE mid NOT IN (SELECT _id FROM pdu)");
        notifyChange();
        return count;
    }

    /** A part's bytes, kept in a file named after it. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (match(MATCHER, uri) != 4) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(getContext().getDir("mms_parts", 0), uri.getLastPathSegment());
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        helper.getWritableDatabase().update("part", values, "_id=" + ContentUris.parseId(uri), null);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }
}
