package host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * What the host stand-in providers share: their SQLite database, a batch applied in one
 * transaction, and change notices sent for the whole authority, as Android's own providers do.
 */
abstract class HostProvider extends ContentProvider {

    private final String authority;
    private final String database;
    protected SQLiteOpenHelper helper;

    HostProvider(String authority, String database) {
        this.authority = authority;
        this.database = database;
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), database, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                createTables(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    abstract void createTables(SQLiteDatabase db);

    static int match(UriMatcher matcher, Uri uri) {
        int match = matcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

    static String and(String clause, String selection) {
        return TextUtils.isEmpty(selection) ? clause : clause + " AND (" + selection + ")";
    }

    /** The caller's selection, narrowed to the row of an item URI. */
    static String byId(Uri uri, boolean item, String selection) {
        return item ? and("_id=" + ContentUris.parseId(uri), selection) : selection;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    void notifyChange() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://" + authority), null);
    }
}
