/*
 * Creates, upgrades and resets an SQLite database that holds three tables, sync, birthday and
 * reminder, at schema version 37. A new database gets all three tables from createTables. An older
 * one goes through a chain of upgrade steps in onUpgrade, each adding columns or rewriting rows. A
 * version the chain cannot reach, an SQLiteException, or a downgrade ends in dropAllTables
 * followed by createTables, which discards stored rows. Two steps read rows into maps through a
 * cursor, close it, and only then write the converted values back by _id.
 */
package com.lenovo.android.calendar.craps;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lenovo.android.calendar.birthday.PhotoFileUtils;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;

import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Database helper for the calendar's sync, birthday and reminder tables.
 * Designed as a singleton.
 */
class CalendarDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Instance returned by getInstance; it is replaced whenever a caller's application context is
     * a different object from the stored one.
     */
    private static CalendarDatabaseHelper sInstance;
    /**
     * getInstance compares this context's application context. upgradeToVersion22 uses it to build
     * photo cache paths, and upgradeToVersion25 uses it to obtain the lunar converter.
     */
    private Context context;

    CalendarDatabaseHelper(Context context) {
        // Version 37 is also the value that onUpgrade's chain ends on and checks for, so the two
        // numbers have to change together.
        super(context, "lecalendar.db", null, 37);
        this.context = context;
    }

    /**
     * Lazily creates one shared instance for the application. Whichever context the first call
     * passes is kept; a call from another application (a new one in each Robolectric test) gets a
     * new instance, so no test is left with an earlier test's closed database.
     */
    public static CalendarDatabaseHelper getInstance(Context context) {
        // A null sInstance on the first call and a different application later both build a new
        // helper. A different activity of the same application still gets the stored helper,
        // because only application contexts are compared.
        if (sInstance == null || sInstance.context.getApplicationContext() != context.getApplicationContext()) {
            sInstance = new CalendarDatabaseHelper(context);
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only for a database at version 0, so the current tables are
        // built directly and no upgrade step runs.
        Log.i("LeCalendarDatabaseHelper", "onCreate");
        createTables(db);
    }

    /**
     * createSyncTable and createReminderTable use plain CREATE TABLE and throw if the table
     * exists, so this expects both tables to be absent; onCreate and the callers that run
     * dropAllTables first meet that.
     */
    private void createTables(SQLiteDatabase db) {
        createSyncTable(db);
        // 生日表
        createBirthdayTable(db);
        createReminderTable(db);
    }

    /**
     * Current sync layout with five extra text columns. createLegacySyncTable followed by
     * upgradeToVersion27 arrives at the same columns.
     */
    private void createSyncTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE "
                + "sync" + " ("
                + "_id"                                 + " INTEGER PRIMARY KEY,"
                + "cid"                                 + " INTEGER,"
                + "sid"                                 + " INTEGER,"
                + "username"                            + " TEXT,"
                + "type"                                + " INTEGER,"
                + "ex1"                                 + " TEXT,"
                + "ex2"                                 + " TEXT,"
                + "ex3"                                 + " TEXT,"
                + "ex4"                                 + " TEXT,"
                + "ex5"                                 + " TEXT"
                + ");");
    }

    /**
     * Older sync layout without ex1 to ex5. Only upgradeToVersion26 uses it, so that
     * upgradeToVersion27 can then add those five columns.
     */
    private void createLegacySyncTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE "
                + "sync" + " ("
                + "_id"                                 + " INTEGER PRIMARY KEY,"
                + "cid"                                 + " INTEGER,"
                + "sid"                                 + " INTEGER,"
                + "username"                            + " TEXT,"
                + "type"                                + " INTEGER"
                + ");");
    }

    /**
     * IF NOT EXISTS makes this a no-op when a birthday table already exists. upgradeToVersion35
     * renames the old table away first so that a new one is really created. The column list
     * already includes is_leap_month, the column that upgradeToVersion37 adds.
     */
    private void createBirthdayTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + "birthday" +" ("
                + "_id"                                                         + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "Name"                                                        + " TEXT,"
                + "note"                                                        + " TEXT,"
                + "AlertTime"                                                   + " INTEGER,"
                + "birthday_reminders"                                          + " INTEGER,"
                + "IsLunar"                                                     + " INTEGER,"
                + "ignoreYear"                                                  + " INTEGER,"
                + "local_last_modified_time"                                    + " INTEGER NOT NULL DEFAULT 0,"
                + "net_last_modified_time"                                      + " INTEGER NOT NULL DEFAULT 0,"
                + "HasAlarm"                                                    + " INTEGER,"
                + "sex"                                                         + " INTEGER NOT NULL DEFAULT 0,"
                + "photo"                                                       + " VARCHAR DEFAULT(0),"
                + "photo_uri"                                                   + " VARCHAR DEFAULT '' ,"
                + "next_alarm_time"                                             + " INTEGER,"
                + "PhoneNum"                                                    + " TEXT,"
                + "RawContactId"                                                + " INTEGER,"
                + "month"                                                       + " INTEGER,"
                + "day"                                                         + " INTEGER,"
                + "is_deleted"                                                  + " INTEGER NOT NULL DEFAULT 0,"
                + "is_leap_month"                                               + " INTEGER NOT NULL DEFAULT 0,"
                + "is_imported"                                                 + " INTEGER NOT NULL DEFAULT 0,"
                + "is_system_headicon"                                          + " INTEGER NOT NULL DEFAULT " + 11 + ","
                + "year"                                                        + " INTEGER NOT NULL DEFAULT 0"
                + ");");
    }

    /**
     * Current reminder layout. upgradeToVersion35 recreates the table from this definition and
     * copies the old rows into it.
     */
    private void createReminderTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE "
                + "reminder" +" ("
                +"_id" +" INTEGER PRIMARY KEY AUTOINCREMENT,"
                +"Title"+" TEXT,"
                +"StartDate" +" INTEGER,"
                +"DayOfMonth"+" INTEGER,"
                +"HasAlarm"+" INTEGER,"
                +"Description" +" TEXT,"
                +"OtherDescription" +" TEXT,"
                +"type" +" INTEGER NOT NULL DEFAULT 0,"
                +"alarm_time" +" INTEGER NOT NULL DEFAULT 0,"
                +"alarm_type" +" INTEGER NOT NULL DEFAULT 0,"
                +"sms_id" +" INTEGER,"
                +"flight_id"+" TEXT,"
                +"from_location" +" TEXT,"
                +"to_location" +" TEXT,"
                +"state" +" INTEGER DEFAULT 0,"
                +"org" +" INTEGER,"
                +"SkipCount" +" INTEGER NOT NULL DEFAULT 0,"
                +"local_last_modified_time" +" INTEGER NOT NULL DEFAULT 0,"
                +"net_last_modified_time" +" INTEGER NOT NULL DEFAULT 0,"
                +"next_alarm_time"+" INTEGER,"
                +"card_reminders"+" INTEGER"
                +");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("LeCalendarDatabaseHelper", "yykkmm Upgrading DB from version "
                + oldVersion + " to " + newVersion);
        // Start time for the duration that is logged once the chain finishes without an exception.
        long startWhen = System.nanoTime();
        // Databases older than 19 have no upgrade path and are rebuilt empty. If the first drop
        // and create throws, the catch runs the same pair once more.
        if (oldVersion < 19) {
            try{
                dropAllTables(db);
                createTables(db);
            }catch(SQLiteException e){
                Log.e("LeCalendarDatabaseHelper", "yykkmm onUpgrade: SQLiteException, recreating db. ", e);
                Log.e("LeCalendarDatabaseHelper", "(yykkmm oldVersion was " + oldVersion + ")");
                dropAllTables(db);
                createTables(db);
            }
        }
        else{
            try {
                // Each step rewrites oldVersion so the next if picks it up, which makes the steps
                // run in order. For example, 23 runs steps 24, 25, 26, 27, 28 and 35, and step 35
                // already builds the version 37 tables.
                if (oldVersion == 19) {
                    upgradeToVersion21(db);
                    oldVersion = 21;
                }
                // Version 20 moves straight to 21 without running upgradeToVersion21 and then
                // continues with step 22.
                if (oldVersion == 20) {
                    oldVersion = 21;
                }
                if (oldVersion == 21) {
                    upgradeToVersion22(db);
                    oldVersion = 22;
                }
                if (oldVersion == 22) {
                    upgradeToVersion23(db);
                    oldVersion = 23;
                }
                if (oldVersion == 23) {
                    upgradeToVersion24(db);
                    oldVersion = 24;
                }
                if (oldVersion == 24) {
                    upgradeToVersion25(db);
                    oldVersion = 25;
                }
                if (oldVersion == 25) {
                    upgradeToVersion26(db);
                    oldVersion = 26;
                }
                if (oldVersion == 26) {
                    upgradeToVersion27(db);
                    oldVersion = 27;
                }
                if (oldVersion == 27) {
                    upgradeToVersion28(db);
                    oldVersion = 28;
                }
                if (oldVersion == 28) {
                    upgradeToVersion35(db);
                    oldVersion = 37;
                }
                // Only a database that was at 35 when opened reaches this branch, because step 28
                // jumps straight to 37.
                if (oldVersion == 35) {
                    upgradeToVersion37(db);
                    oldVersion = 37;
                }
                // A start value that no branch matches, such as 30 or 36, stays unchanged and
                // lands here, so such a database is rebuilt empty.
                if (oldVersion != 37) {
                    Log.e("LeCalendarDatabaseHelper", "yykkmm Need to recreate Calendar schema because of " +
                            "unknown Calendar database version: " + oldVersion);
                    dropAllTables(db);
                    createTables(db);
                }

                long endWhen = System.nanoTime();
                // Elapsed nanoseconds divided by 1,000,000 give whole milliseconds; 2,750,000 ns
                // is logged as 2ms.
                Log.d("LeCalendarDatabaseHelper", "yykkmm LeCalendar DB upgrade took " + (endWhen-startWhen)/1000000L + "ms");
            } catch (SQLiteException e) {
                Log.e("LeCalendarDatabaseHelper", "yykkmm onUpgrade: SQLiteException, recreating db. ", e);
                Log.e("LeCalendarDatabaseHelper", "(yykkmm oldVersion was " + oldVersion + ")");
                dropAllTables(db);
                createTables(db);
            }
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Without this override SQLiteOpenHelper throws on a downgrade. Here the database is wiped
        // and rebuilt at the current version instead, and its rows are lost.
        Log.i("LeCalendarDatabaseHelper", "Can't downgrade DB from version " + oldVersion + " to " + newVersion);
        dropAllTables(db);
        createTables(db);
    }

    /**
     * Reads the type and name of every schema object from sqlite_master and issues DROP with that
     * type, so tables, indexes, views and triggers are all removed. For a row with type table and
     * name birthday, the statement is DROP table IF EXISTS birthday. The cursor is closed in
     * finally even if iteration throws.
     */
    private void dropAllTables(SQLiteDatabase db) {
        Log.i("LeCalendarDatabaseHelper", "dropTables");
        String name;
        // 获取所有表的名称
        String[] columnName = { "type" , "name" };
        Cursor cursor = db.query("sqlite_master", columnName, null, null, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    name = cursor.getString(1);
                    // skip SQLite's internal tables
                    if (name.startsWith("sqlite_")) continue;
                    Log.i("LeCalendarDatabaseHelper", "yykkmm table name:" + name);
                    // IF EXISTS covers indexes and triggers listed after their table, which SQLite
                    // has already removed together with that table.
                    String sql = "DROP " + cursor.getString(0) + " IF EXISTS " + name;
                    try {
                        db.execSQL(sql);
                    } catch (SQLException e) {
                        // A failed drop is only logged, and the loop goes on with the remaining
                        // objects.
                        Log.e("LeCalendarDatabaseHelper", "Error executing " + sql + " " + e.toString());
                    }
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Adds the deleted and imported flags to birthday, then derives is_imported from RawContactId.
     */
    private void upgradeToVersion21(SQLiteDatabase db) {
        Log.i("LeCalendarDatabaseHelper", "upgradeToVersion21");
        db.execSQL("ALTER TABLE "
                + "birthday"
                + " ADD "
                + "is_deleted"
                + "  INTEGER NOT NULL DEFAULT 0;");
        db.execSQL("ALTER TABLE "
                + "birthday"
                + " ADD "
                + "is_imported"
                + "  INTEGER NOT NULL DEFAULT 0;");
        // Null RawContactId values become 0 first. NULL compared with != 0 yields NULL rather than
        // true, so after this step every row holds a number, and the next UPDATE splits the rows
        // into imported and not imported.
        db.execSQL("UPDATE "
                + "birthday"
                + " SET "
                + "RawContactId"
                + "=" + 0
                +" WHERE "
                + "RawContactId" + " IS NULL;");
        db.execSQL("UPDATE "
                + "birthday"
                + " SET "
                + "is_imported" + "=" + 1
                + " WHERE "
                + "RawContactId" + "!=0;");
    }

    /**
     * Reads every birthday row before the ALTER statements run. For each _id it keeps the birth
     * year taken from the Birthday millisecond column and the path of a cache file holding the
     * photo blob. It then adds three columns and fills them row by row. SQLite matches table and
     * column names without regard to case, so Birthday in the query names the birthday table.
     */
    private void upgradeToVersion22(SQLiteDatabase db) {
        Log.i("LeCalendarDatabaseHelper", "upgradeToVersion22");

        HashMap<Long, BirthdayInfo> birthdayInfoMap =  new HashMap<Long, BirthdayInfo>();
        String[] columns = { "_id", "RawContactId",
                             "Birthday",
                             "photo" };
        Cursor cBirthdayCursor = db.query("Birthday", columns, null, null, null, null, null);
        if (cBirthdayCursor != null) {
            while (cBirthdayCursor.moveToNext()) {
                long birthdayId = cBirthdayCursor.getLong(cBirthdayCursor.getColumnIndex("_id"));
                long birthdate = cBirthdayCursor.getLong(cBirthdayCursor.getColumnIndex("Birthday"));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(birthdate);
                // The year is taken in the device's default time zone and locale. A stored 0 gives
                // 1970 in zones at or east of UTC, and 1969 in zones west of it.
                int birthYear = calendar.get(Calendar.YEAR);
                // Rows without a photo blob keep this empty path.
                String pictureName = "";
                byte[] photoBytes = cBirthdayCursor.getBlob(cBirthdayCursor.getColumnIndex("photo"));
                if(photoBytes != null){
                    // Each photo gets a newly generated file name in the cache directory, and the
                    // full path is what gets stored.
                    pictureName = PhotoFileUtils.getCachePath(context, PhotoFileUtils.createPhotoFileName());
                    Log.i("LeCalendarDatabaseHelper", "pictureName " + pictureName);
                    FileOutputStream outStream;
                    try{
                        outStream = new FileOutputStream(pictureName);
                        outStream.write(photoBytes);
                        outStream.close();
                    }
                    catch(Exception e){
                         // A failed write is only logged; the row still records the path.
                         Log.v("upgradeToVersion22 ", e.toString());
                    }
                }
                // Every row is put in the map, whether or not it had a photo, so every row
                // receives the updates below.
                BirthdayInfo birthdayInfo = new BirthdayInfo(pictureName, birthYear);
                birthdayInfoMap.put(birthdayId, birthdayInfo);
            }
            cBirthdayCursor.close();
        }

        db.execSQL("ALTER TABLE "
                + "birthday"
                + " ADD "
                + "photo_uri"
                + " VARCHAR DEFAULT '';");
        db.execSQL("ALTER TABLE "
                + "birthday"
                + " ADD "
                + "year"
                + " INTEGER DEFAULT (0);");
        db.execSQL("ALTER TABLE "
                + "birthday"
                + " ADD "
                + "is_system_headicon"
                + " INTEGER DEFAULT (11);");

        //just for update the photo_uri
        if (!birthdayInfoMap.isEmpty()) {
            for (Map.Entry<Long, BirthdayInfo> entry : birthdayInfoMap.entrySet()) {
                db.execSQL("UPDATE " + "birthday" + " SET " + "photo_uri"
                        + "=?" + " WHERE "
                        + "_id" + "=" + String.valueOf(entry.getKey()),
                        new Object[] { entry.getValue().photoUri });
                db.execSQL("UPDATE " + "birthday" + " SET " + "is_system_headicon"
                        + "='" + "0" + "'" + " WHERE "
                        + "_id" + "=" + String.valueOf(entry.getKey()));
                db.execSQL("UPDATE " + "birthday" + " SET " + "year"
                        + "='" + entry.getValue().birthYear + "'" + " WHERE "
                        + "_id" + "=" + String.valueOf(entry.getKey()));
            }
        }
    }

    /**
     * Adds the two modification time columns to birthday; existing rows get 0 from the default.
     */
    private void upgradeToVersion23(SQLiteDatabase db) {
        Log.i("LeCalendarDatabaseHelper", "upgradeToVersion23");
        db.execSQL("ALTER TABLE "
                + "birthday"
                + " ADD "
                + "local_last_modified_time"
                + " INTEGER DEFAULT (0);");
        db.execSQL("ALTER TABLE "
                + "birthday"
                + " ADD "
                + "net_last_modified_time"
                + " INTEGER DEFAULT (0);");
    }

    /**
     * Same two modification time columns as step 23, this time added to reminder.
     */
    private void upgradeToVersion24(SQLiteDatabase db) {
        Log.i("LeCalendarDatabaseHelper", "upgradeToVersion24");
        db.execSQL("ALTER TABLE "
                + "reminder"
                + " ADD "
                + "local_last_modified_time"
                + " INTEGER DEFAULT (0);");
        db.execSQL("ALTER TABLE "
                + "reminder"
                + " ADD "
                + "net_last_modified_time"
                + " INTEGER DEFAULT (0);");
    }

    /**
     * Converts the stored year, month and day of lunar birthdays to the values returned by the
     * lunar converter. All rows are collected first, and each converted row is written back by _id
     * with three UPDATE statements after the cursor is closed.
     */
    private void upgradeToVersion25(SQLiteDatabase db) {
        Log.i("LeCalendarDatabaseHelper", "upgradeToVersion25");

        HashMap<Long, BirthdayYearMonthDayInfo> birthdayYearMonthDayInfoMap =  new HashMap<Long, BirthdayYearMonthDayInfo>();
        String[] columns = { "_id", "RawContactId",
                "IsLunar",
                "year",
                "month",
                "day",
                "ignoreYear"};
        Cursor cBirthdayCursor = db.query("Birthday", columns, null, null, null, null, null);
        if (cBirthdayCursor != null) {
            while (cBirthdayCursor.moveToNext()) {
                long birthdayId = cBirthdayCursor.getLong(cBirthdayCursor.getColumnIndex("_id"));

                int IsLunar = cBirthdayCursor.getInt(cBirthdayCursor.getColumnIndex("IsLunar"));
                // Only rows with IsLunar equal to 1 are converted. All other rows keep their
                // stored year, month and day.
                if (IsLunar == 1) {
                    int birthYear   = cBirthdayCursor.getInt(cBirthdayCursor.getColumnIndex("year"));
                    int birthMonth  = cBirthdayCursor.getInt(cBirthdayCursor.getColumnIndex("month"));
                    int birthDay    = cBirthdayCursor.getInt(cBirthdayCursor.getColumnIndex("day"));
                    int birthNoYear = cBirthdayCursor.getInt(cBirthdayCursor.getColumnIndex("ignoreYear"));// 0 or 1
                    LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
                    // toLunarDate receives the stored month reduced by one, so a stored 8 goes in
                    // as 7. The returned lunar year, month and day replace the stored values.
                    LunarDate lunar = lunarUtil.toLunarDate(birthYear, birthMonth - 1, birthDay);
                    BirthdayYearMonthDayInfo birthdayInfo;
                    //0: birthday have year,1: birthday without year
                    if (birthNoYear == 0) {
                        birthdayInfo = new BirthdayYearMonthDayInfo(lunar.lunarYear, lunar.lunarMonth, lunar.lunarDay);
                    } else {
                        // Rows marked as having no year get year 0 in place of the lunar year.
                        birthdayInfo = new BirthdayYearMonthDayInfo(0, lunar.lunarMonth, lunar.lunarDay);
                    }
                    birthdayYearMonthDayInfoMap.put(birthdayId, birthdayInfo);
                }
            }
            cBirthdayCursor.close();
        }

        //just for update the year, month, day
        if (!birthdayYearMonthDayInfoMap.isEmpty()) {
            for (Map.Entry<Long, BirthdayYearMonthDayInfo> entry : birthdayYearMonthDayInfoMap.entrySet()) {
                db.execSQL("UPDATE " + "birthday" + " SET " + "year"
                        +"='" + entry.getValue().year+ "'"
                        + " WHERE " + "_id" + "=" + String.valueOf(entry.getKey()));
                db.execSQL("UPDATE " + "birthday" + " SET " + "month"
                        +"='" + entry.getValue().month+ "'"
                        + " WHERE " + "_id" + "=" + String.valueOf(entry.getKey()));
                db.execSQL("UPDATE " + "birthday" + " SET " + "day"
                        +"='" + entry.getValue().day+ "'"
                        + " WHERE " + "_id" + "=" + String.valueOf(entry.getKey()));
            }
        }

    }

    private void upgradeToVersion26(SQLiteDatabase db) {
        Log.i("LeCalendarDatabaseHelper", "upgradeToVersion26");
        // Plain CREATE TABLE throws if sync already exists, and onUpgrade then rebuilds every
        // table.
        createLegacySyncTable(db);
    }

    /**
     * Adds the extra text columns to the sync table.
     */
    private void upgradeToVersion27(SQLiteDatabase db) {
        // After the five ALTER statements the table has the same columns as createSyncTable, in
        // the same order.
        Log.i("LeCalendarDatabaseHelper", "upgradeToVersion27");
        db.execSQL("ALTER TABLE "
                + "sync"
                + " ADD "
                + "ex1"
                + " TEXT;");
        db.execSQL("ALTER TABLE "
                + "sync"
                + " ADD "
                + "ex2"
                + " TEXT;");
        db.execSQL("ALTER TABLE "
                + "sync"
                + " ADD "
                + "ex3"
                + " TEXT;");
        db.execSQL("ALTER TABLE "
                + "sync"
                + " ADD "
                + "ex4"
                + " TEXT;");
        db.execSQL("ALTER TABLE "
                + "sync"
                + " ADD "
                + "ex5"
                + " TEXT;");
    }

    /**
     * Shortens each stored photo_uri to the text after its last slash, so /cache/photos/a1.jpg
     * becomes a1.jpg. Null values are left as they are.
     */
    private void upgradeToVersion28(SQLiteDatabase db) {
        Log.i("LeCalendarDatabaseHelper", "upgradeToVersion28");
        String[] columns = { "_id",
                             "photo_uri" };
        Cursor cBirthdayCursor = db.query("Birthday", columns, null, null, null, null, null);
        if (cBirthdayCursor != null) {
            while (cBirthdayCursor.moveToNext()) {
                long birthdayId = cBirthdayCursor.getLong(cBirthdayCursor.getColumnIndex("_id"));
                String photoName = cBirthdayCursor.getString(cBirthdayCursor.getColumnIndex("photo_uri"));
                if (photoName != null) {
                    // keep only the file name
                    int start = photoName.lastIndexOf("/");
                    photoName = photoName.substring(start + 1);
                    db.execSQL("UPDATE " + "birthday" + " SET " + "photo_uri"
                            +"=?"
                            + " WHERE " + "_id" + "=" + birthdayId,
                            new Object[] { photoName });
                }
            }
            cBirthdayCursor.close();
        }
    }

    /**
     * Rebuilds birthday and reminder with the current definitions. It renames the old tables,
     * creates new ones under the original names, copies the rows over and drops the renamed
     * copies. Renaming first frees the names: otherwise the IF NOT EXISTS in createBirthdayTable
     * would keep the old table, and the plain CREATE in createReminderTable would throw.
     */
    private void upgradeToVersion35(SQLiteDatabase db) {
        Log.i("LeCalendarDatabaseHelper", "upgradeToVersion35");
        db.execSQL("ALTER TABLE "
                + "birthday"
                + " RENAME TO "
                + "birthday_temp"
                + ";");
        db.execSQL("ALTER TABLE "
                + "reminder"
                + " RENAME TO "
                + "reminder_temp"
                + ";");
        createBirthdayTable(db);
        createReminderTable(db);

        // Columns present in both tables are copied by name. Columns only in the new definition
        // take their defaults, and columns only in the old table are dropped.
        String birthdayColumns = sharedColumns(db, "birthday_temp", "birthday");
        // When _id exists in both tables it is among the copied columns, so row ids keep their
        // values.
        db.execSQL("INSERT INTO "
                + "birthday" + " (" + birthdayColumns + ")"
                + " SELECT " + birthdayColumns + " FROM "
                + "birthday_temp"
                + ";");
        String reminderColumns = sharedColumns(db, "reminder_temp", "reminder");
        db.execSQL("INSERT INTO "
                + "reminder" + " (" + reminderColumns + ")"
                + " SELECT " + reminderColumns + " FROM "
                + "reminder_temp"
                + ";");

        // The renamed tables are dropped only after both copies succeed. A failure before this
        // point propagates to onUpgrade's catch.
        db.execSQL("DROP TABLE IF EXISTS "
                + "birthday_temp"
                + ";");
        db.execSQL("DROP TABLE IF EXISTS "
                + "reminder_temp"
                + ";");
    }

    private void upgradeToVersion37(SQLiteDatabase db) {
        Log.i("LeCalendarDatabaseHelper", "upgradeToVersion37");
        // Rows that already exist receive 0 from this default.
        db.execSQL("ALTER TABLE " + "birthday" + " ADD "
                + "is_leap_month" + " INTEGER DEFAULT (0);");

    }

    private String sharedColumns(SQLiteDatabase db, String oldTable, String newTable) {
        Set<String> newColumns = new HashSet<String>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + newTable + ")", null);
        try {
            while (cursor.moveToNext()) {
                // Names are compared in lower case because SQLite column names ignore case.
                // Locale.ROOT keeps the lowering the same on every device locale; under a Turkish
                // locale, IsLunar would otherwise lower to a dotless ı and fail to match islunar.
                newColumns.add(cursor.getString(cursor.getColumnIndex("name")).toLowerCase(Locale.ROOT));
            }
        } finally {
            cursor.close();
        }
        StringBuilder columns = new StringBuilder();
        cursor = db.rawQuery("PRAGMA table_info(" + oldTable + ")", null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                // Example: old columns _id, Name, Birthday and photo, checked against new columns
                // _id, name and photo, give _id,Name,photo.
                if (newColumns.contains(name.toLowerCase(Locale.ROOT))) {
                    if (columns.length() > 0) columns.append(",");
                    columns.append(name);
                }
            }
        } finally {
            cursor.close();
        }
        return columns.toString();
    }

    // lunar year, month and day of a birthday
    private class BirthdayYearMonthDayInfo{
        /**
         * Values that upgradeToVersion25 writes back by _id; year is 0 for rows flagged as having
         * no year.
         */
        private int year;
        private int month;
        private int day;
        public BirthdayYearMonthDayInfo(int year,int month,int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }
    }

    // photo uri and birth year of a birthday
    private class BirthdayInfo{
        private String photoUri;
        /**
         * Held as a long although the constructor takes an int; upgradeToVersion22 writes it into
         * the year column.
         */
        private long birthYear;
        public BirthdayInfo(String photoUri,int birthYear) {
            this.photoUri = photoUri;
            this.birthYear = birthYear;
        }
    }
}
