package host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's media store (authority media), which Robolectric lacks: the images,
 * their thumbnails and the videos of external storage, and the audio of internal and external
 * storage, in SQLite, with the columns the photo backup and the settings' ringtone read. What a
 * media scan would add, a test inserts.
 */
public class MediaProvider extends HostProvider {

    static final String AUTHORITY = "media";

    private static final String[] TABLES = { "images", "images", "thumbnails", "video", "video", "internal_audio",
            "internal_audio", "audio", "audio" };
    private static final String[] PATHS = { "external/images/media", "external/images/media/#",
            "external/images/thumbnails", "external/video/media", "external/video/media/#", "internal/audio/media",
            "internal/audio/media/#", "external/audio/media", "external/audio/media/#" };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String MEDIA_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, mime_type TEXT,"
            + " title TEXT, _data TEXT, datetaken INTEGER, bucket_display_name TEXT, bucket_id TEXT,"
            + " date_added INTEGER, date_modified INTEGER, description TEXT, _display_name TEXT,"
            + " isprivate INTEGER, latitude REAL, longitude REAL, mini_thumb_magic INTEGER, _size INTEGER";

    static {
        for (int i = 0; i < PATHS.length; i++) {
            MATCHER.addURI(AUTHORITY, PATHS[i], i);
        }
    }

    public MediaProvider() {
        super(AUTHORITY, "host_media.db");
    }

    @Override
    void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE images (" + MEDIA_COLUMNS + ", orientation INTEGER, picasa_id TEXT)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, image_id INTEGER)");
        db.execSQL("CREATE TABLE video (" + MEDIA_COLUMNS + ", duration INTEGER, resolution TEXT)");
        for (String audio : new String[] { "internal_audio", "audio" }) {
            db.execSQL("CREATE TABLE " + audio + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
                    + " title_key TEXT, mime_type TEXT, is_ringtone INTEGER)");
        }
    }

    private static boolean isItem(int match) {
        return PATHS[match].endsWith("/#");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(MATCHER, uri);
        Cursor c = helper.getReadableDatabase().query(TABLES[match], projection, byId(uri, isItem(match), selection),
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(TABLES[match(MATCHER, uri)], null, values);
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(MATCHER, uri);
        int n = helper.getWritableDatabase().update(TABLES[match], values, byId(uri, isItem(match), selection),
                selectionArgs);
        notifyChange();
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(MATCHER, uri);
        int n = helper.getWritableDatabase().delete(TABLES[match], byId(uri, isItem(match), selection), selectionArgs);
        notifyChange();
        return n;
    }
}
