package host;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: raw contacts, their data rows (names, phones, e-mails, events, photos, group
 * memberships), groups, the contacts over them (one contact per raw contact, named by its
 * StructuredName row, with its photo row as photo_id), the contact filter, the raw contact entity
 * and the contact photo that Contacts.openContactPhotoInputStream reads, in SQLite. As on a
 * device, changes by other callers than a sync adapter (caller_is_syncadapter) mark raw contacts
 * and groups dirty, and their deletes only mark them deleted (raw contacts of no account are
 * removed at once); every data change raises the raw contact's version.
 */
public class ContactsProvider extends HostProvider {

    static final String AUTHORITY = "com.android.contacts";

    private static final int RAW_CONTACTS = 1, RAW_CONTACT_ID = 2, RAW_CONTACT_DATA = 3, RAW_CONTACT_ENTITY = 4,
            DATA = 5, DATA_ID = 6, PHONES = 7, PHONE_ID = 8, EMAILS = 9, EMAIL_ID = 10, CONTACTS = 11,
            CONTACT_ID = 12, CONTACTS_FILTER = 13, CONTACT_PHOTO = 14, GROUPS = 15, GROUP_ID = 16;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
            + " data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT,"
            + " data13 TEXT, data14 TEXT, data15 BLOB";
    private static final String SYNC_COLUMNS = "sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
            + " dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
            + " account_name TEXT, account_type TEXT, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT";

    static {
        String[] paths = { "raw_contacts", "raw_contacts/#", "raw_contacts/#/data", "raw_contacts/#/entity",
                "data", "data/#", "data/phones", "data/phones/#", "data/emails", "data/emails/#", "contacts",
                "contacts/#", "contacts/filter/*", "contacts/#/photo", "groups", "groups/#" };
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(AUTHORITY, paths[i], i + 1);
        }
    }

    public ContactsProvider() {
        super(AUTHORITY, "host_contacts.db");
    }

    @Override
    void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " starred INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0, "
                + SYNC_COLUMNS + ")");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0, "
                + DATA_COLUMNS + ")");
        db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
                + " system_id TEXT, group_visible INTEGER NOT NULL DEFAULT 0,"
                + " should_sync INTEGER NOT NULL DEFAULT 1, " + SYNC_COLUMNS + ")");
        db.execSQL("CREATE VIEW view_raw_contacts AS SELECT raw_contacts.*,"
                + " (SELECT data1 FROM data WHERE raw_contact_id = raw_contacts._id"
                + " AND mimetype = 'vnd.android.cursor.item/name' ORDER BY is_primary DESC, _id LIMIT 1)"
                + " AS display_name,"
                + " (SELECT _id FROM data WHERE raw_contact_id = raw_contacts._id"
                + " AND mimetype = 'vnd.android.cursor.item/photo' AND data15 IS NOT NULL LIMIT 1) AS photo_id,"
                + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = raw_contacts._id"
                + " AND mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number"
                + " FROM raw_contacts");
        String contactColumns = " r.display_name AS display_name, r.display_name AS display_name_alt,"
                + " r.display_name AS sort_key, r.display_name AS sort_key_alt, r.photo_id AS photo_id,"
                + " r.has_phone_number AS has_phone_number, r.starred AS starred, r.contact_id AS lookup,"
                + " r._id AS name_raw_contact_id, 1 AS in_visible_group";
        db.execSQL("CREATE VIEW view_contacts AS SELECT r.contact_id AS _id," + contactColumns
                + " FROM view_raw_contacts r WHERE r.deleted = 0");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id,"
                + " r.account_name AS account_name, r.account_type AS account_type, r.sourceid AS sourceid,"
                + " r.version AS version, r.dirty AS dirty, r.deleted AS deleted," + contactColumns
                + " FROM data d JOIN view_raw_contacts r ON r._id = d.raw_contact_id");
        db.execSQL("CREATE VIEW view_entities AS SELECT r._id AS _id, r.contact_id AS contact_id,"
                + " r.account_name AS account_name, r.account_type AS account_type, r.sourceid AS sourceid,"
                + " r.version AS version, r.dirty AS dirty, r.deleted AS deleted, r.starred AS starred,"
                + " d._id AS data_id, d.mimetype AS mimetype, d.is_primary AS is_primary,"
                + " d.is_super_primary AS is_super_primary, d.data_version AS data_version, d.data1 AS data1,"
                + " d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5, d.data6 AS data6,"
                + " d.data7 AS data7, d.data8 AS data8, d.data9 AS data9, d.data10 AS data10,"
                + " d.data11 AS data11, d.data12 AS data12, d.data13 AS data13, d.data14 AS data14,"
                + " d.data15 AS data15 FROM raw_contacts r LEFT JOIN data d ON d.raw_contact_id = r._id");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(MATCHER, uri);
        String table;
        String id = match == RAW_CONTACT_DATA || match == RAW_CONTACT_ENTITY || match == CONTACT_PHOTO
                ? uri.getPathSegments().get(1) : null;
        switch (match) {
            case RAW_CONTACTS:
            case RAW_CONTACT_ID:
                table = "view_raw_contacts";
                break;
            case RAW_CONTACT_DATA:
                table = "view_data";
                selection = and("raw_contact_id=" + Long.parseLong(id), selection);
                break;
            case RAW_CONTACT_ENTITY:
                table = "view_entities";
                selection = and("_id=" + Long.parseLong(id), selection);
                break;
            case CONTACTS:
            case CONTACT_ID:
                table = "view_contacts";
                break;
            case CONTACTS_FILTER:
                table = "view_contacts";
                selection = and("display_name LIKE " + DatabaseUtils.sqlEscapeString(
                        "%" + uri.getLastPathSegment() + "%"), selection);
                break;
            case CONTACT_PHOTO:
                table = "view_data";
                selection = and("contact_id=" + Long.parseLong(id) + " AND _id=photo_id", selection);
                break;
            case GROUPS:
            case GROUP_ID:
                table = "groups";
                break;
            default:
                table = "view_data";
                selection = kindOf(match, selection);
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection,
                byId(uri, isItem(match), selection), selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static boolean isItem(int match) {
        return match == RAW_CONTACT_ID || match == DATA_ID || match == PHONE_ID || match == EMAIL_ID
                || match == CONTACT_ID || match == GROUP_ID;
    }

    /** Narrows the data paths for phones and e-mails to their kind. */
    private static String kindOf(int match, String selection) {
        if (match == PHONES || match == PHONE_ID) {
            return and("mimetype='vnd.android.cursor.item/phone_v2'", selection);
        }
        if (match == EMAILS || match == EMAIL_ID) {
            return and("mimetype='vnd.android.cursor.item/email_v2'", selection);
        }
        return selection;
    }

    private static String tableOf(int match) {
        switch (match) {
            case RAW_CONTACTS:
            case RAW_CONTACT_ID:
                return "raw_contacts";
            case GROUPS:
            case GROUP_ID:
                return "groups";
            case DATA:
            case DATA_ID:
            case PHONES:
            case PHONE_ID:
            case EMAILS:
            case EMAIL_ID:
                return "data";
            default:
                throw new UnsupportedOperationException("Cannot change " + AUTHORITY + " through this URI");
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = tableOf(match(MATCHER, uri));
        SQLiteDatabase db = helper.getWritableDatabase();
        values = new ContentValues(values);
        if (!table.equals("data") && !isSyncAdapter(uri) && !values.containsKey("dirty")) {
            values.put("dirty", 1);
        }
        long id = db.insertOrThrow(table, null, values);
        if (table.equals("raw_contacts")) {
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
        } else if (table.equals("data")) {
            touchRawContacts(db, "_id=" + id, null, isSyncAdapter(uri));
        }
        notifyChange();
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(MATCHER, uri);
        String table = tableOf(match);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = byId(uri, isItem(match), kindOf(match, selection));
        boolean syncAdapter = isSyncAdapter(uri);
        values = new ContentValues(values);
        if (!table.equals("data") && !syncAdapter && !values.containsKey("dirty")) {
            values.put("dirty", 1);
        }
        int count = db.update(table, values, where, selectionArgs);
        if (table.equals("data")) {
            touchRawContacts(db, where, selectionArgs, syncAdapter);
        } else {
            db.execSQL("UPDATE " + table + " SET version = version + 1"
                    + (TextUtils.isEmpty(where) ? "" : " WHERE " + where), selectionArgs == null ? new Object[0] : selectionArgs);
        }
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(MATCHER, uri);
        String table = tableOf(match);
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = byId(uri, isItem(match), kindOf(match, selection));
        int count;
        if (table.equals("data")) {
            touchRawContacts(db, where, selectionArgs, isSyncAdapter(uri));
            count = db.delete(table, where, selectionArgs);
        } else if (isSyncAdapter(uri) || table.equals("raw_contacts")) {
            // raw contacts of no account (the phone's own) go at once, as a device removes them
            count = db.delete(table, isSyncAdapter(uri) ? where : and("account_name IS NULL AND account_type IS NULL",
                    where), selectionArgs);
            db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
            if (!isSyncAdapter(uri)) {
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                deleted.put("dirty", 1);
                count += db.update(table, deleted, where, selectionArgs);
            }
        } else {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            count = db.update(table, deleted, where, selectionArgs);
        }
        notifyChange();
        return count;
    }

    /** Raises the version of the raw contacts that own the data rows selected, and marks them dirty. */
    private static void touchRawContacts(SQLiteDatabase db, String where, String[] selectionArgs,
            boolean syncAdapter) {
        db.execSQL("UPDATE raw_contacts SET version = version + 1" + (syncAdapter ? "" : ", dirty = 1")
                + " WHERE _id IN (SELECT raw_contact_id FROM data"
                + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + ")",
                selectionArgs == null ? new Object[0] : selectionArgs);
    }

}
