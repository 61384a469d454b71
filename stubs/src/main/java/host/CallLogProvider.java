package host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's call log provider (authority call_log), which Robolectric lacks: the
 * calls of content://call_log/calls in SQLite, newest first, with the columns of CallLog.Calls.
 */
public class CallLogProvider extends HostProvider {

    static final String AUTHORITY = "call_log";

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "calls", 0);
        MATCHER.addURI(AUTHORITY, "calls/#", 1);
    }

    public CallLogProvider() {
        super(AUTHORITY, "host_calllog.db");
    }

    @Override
    void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER NOT NULL DEFAULT 0, type INTEGER, new INTEGER NOT NULL DEFAULT 0,"
                + " is_read INTEGER NOT NULL DEFAULT 0, presentation INTEGER NOT NULL DEFAULT 1, name TEXT,"
                + " numberlabel TEXT, numbertype INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query("calls", projection,
                byId(uri, match(MATCHER, uri) == 1, selection), selectionArgs, null, null,
                sortOrder == null ? "date DESC" : sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(MATCHER, uri) != 0) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        long id = helper.getWritableDatabase().insertOrThrow("calls", null, values);
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update("calls", values,
                byId(uri, match(MATCHER, uri) == 1, selection), selectionArgs);
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete("calls", byId(uri, match(MATCHER, uri) == 1, selection),
                selectionArgs);
        notifyChange();
        return count;
    }
}
