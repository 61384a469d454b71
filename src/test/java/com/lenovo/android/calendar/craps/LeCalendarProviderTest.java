package com.lenovo.android.calendar.craps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.lenovo.android.calendar.craps.CalendarContract2.BirthdayUris;
import com.lenovo.android.calendar.craps.CalendarContract2.EventUris;
import com.lenovo.android.calendar.craps.CalendarContract2.SyncUris;
import com.lenovo.android.calendar.extensions.PreferenceUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeCalendarProviderTest {

    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
    }

    private ContentValues reminder(int type, String title) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("Title", title);
        return values;
    }

    private Cursor query(Uri uri) {
        return resolver.query(uri, null, null, null, "_id");
    }

    @Test
    public void birthdayCrudStampsModifiedTimesAndNotifies() {
        PreferenceUtil.putLong(context, "time_offset_of_net", 250L);
        ContentValues birthday = new ContentValues();
        birthday.put("Name", "Ann");
        birthday.put("month", 3);
        Uri uri = resolver.insert(BirthdayUris.APP_BIRTHDAY, birthday);
        assertEquals(uri, shadowOf(resolver).getNotifiedUris().get(0).uri);

        Cursor cursor = query(uri);
        assertTrue(cursor.moveToFirst());
        assertEquals("Ann", cursor.getString(cursor.getColumnIndex("Name")));
        long local = cursor.getLong(cursor.getColumnIndex("local_last_modified_time"));
        assertEquals(local - 250, cursor.getLong(cursor.getColumnIndex("net_last_modified_time")));
        cursor.close();

        ContentValues update = new ContentValues();
        update.put("month", 4);
        assertEquals(1, resolver.update(uri, update, "Name=?", new String[] { "Ann" }));
        assertEquals(0, resolver.update(uri, update, "Name=?", new String[] { "Bob" }));
        cursor = query(uri);
        cursor.moveToFirst();
        assertEquals(4, cursor.getInt(cursor.getColumnIndex("month")));
        cursor.close();

        assertEquals(1, resolver.delete(uri, null, null));
        cursor = query(BirthdayUris.APP_BIRTHDAY);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    @Test
    public void eachEventPathServesItsOwnType() {
        String[] kinds = { "card", "reminder", "note", "flight", "remember", "countdown", "pasttime" };
        long[] ids = new long[kinds.length];
        for (int type = 0; type < kinds.length; type++) {
            Uri uri = resolver.insert(Uri.withAppendedPath(EventUris.APP_EVENT, kinds[type]), reminder(type, kinds[type]));
            ids[type] = ContentUris.parseId(uri);
            assertEquals(ContentUris.withAppendedId(EventUris.APP_EVENT, ids[type]), uri);
        }
        for (int type = 0; type < kinds.length; type++) {
            Uri kind = Uri.withAppendedPath(EventUris.APP_EVENT, kinds[type]);
            Cursor cursor = query(kind);
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals(kinds[type], cursor.getString(cursor.getColumnIndex("Title")));
            cursor.close();
            // An item of another kind is not found under this kind's path.
            cursor = query(ContentUris.withAppendedId(kind, ids[(type + 1) % kinds.length]));
            assertEquals(0, cursor.getCount());
            cursor.close();
        }
        Cursor all = query(EventUris.APP_EVENT);
        assertEquals(kinds.length, all.getCount());
        all.close();

        ContentValues done = new ContentValues();
        done.put("state", 1);
        assertEquals(1, resolver.update(EventUris.APP_EVENT_REMINDER, done, null, null));
        assertEquals(1, resolver.delete(EventUris.APP_EVENT_FLIGHT, null, null));
        all = resolver.query(EventUris.APP_EVENT, null, "state=1", null, null);
        assertEquals(1, all.getCount());
        all.close();
        all = query(EventUris.APP_EVENT);
        assertEquals(kinds.length - 1, all.getCount());
        all.close();
    }

    @Test
    public void syncRowsAreNotStampedAndItemUrisTakeNoInserts() {
        ContentValues sync = new ContentValues();
        sync.put("cid", 7);
        sync.put("sid", 70);
        sync.put("ex1", "v2");
        Uri uri = resolver.insert(SyncUris.APP_SYNC, sync);
        Cursor cursor = query(uri);
        assertTrue(cursor.moveToFirst());
        assertEquals(70, cursor.getLong(cursor.getColumnIndex("sid")));
        cursor.close();

        try {
            resolver.insert(ContentUris.withAppendedId(BirthdayUris.APP_BIRTHDAY, 1), new ContentValues());
            throw new AssertionError("an item URI took an insert");
        } catch (SQLException expected) {
        }
        try {
            query(Uri.parse("content://" + CalendarContract2.APP_AUTHORITY + "/todo"));
            throw new AssertionError("an unknown path was served");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void upgradingAVersion28DatabaseKeepsItsBirthdays() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE birthday (_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT, Birthday INTEGER,"
                + " IsLunar INTEGER, month INTEGER, day INTEGER, year INTEGER DEFAULT (0))");
        db.execSQL("CREATE TABLE reminder (_id INTEGER PRIMARY KEY AUTOINCREMENT, Title TEXT, type INTEGER)");
        db.execSQL("INSERT INTO birthday (Name, IsLunar, month, day, year) VALUES ('Ann', 0, 3, 9, 1990)");
        db.execSQL("INSERT INTO reminder (Title, type) VALUES ('Pay rent', 1)");

        new CalendarDatabaseHelper(context).onUpgrade(db, 28, 37);

        Cursor cursor = db.rawQuery("SELECT Name, month, is_leap_month FROM birthday", null);
        assertTrue(cursor.moveToFirst());
        assertEquals("Ann", cursor.getString(0));
        assertEquals(3, cursor.getInt(1));
        assertEquals(0, cursor.getInt(2));
        cursor.close();
        cursor = db.rawQuery("SELECT Title FROM reminder", null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void bothProvidersAreOpenToOtherApps() {
        for (String authority : new String[] { CalendarContract2.APP_AUTHORITY, CalendarContract2.SYNC_AUTHORITY }) {
            assertTrue(authority, context.getPackageManager().resolveContentProvider(authority, 0).exported);
        }
    }
}
