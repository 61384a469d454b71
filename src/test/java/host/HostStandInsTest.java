package host;

import static org.junit.Assert.assertEquals;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.format.Time;

import com.lenovo.android.calendar.birthday.RawContactVersions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HostStandInsTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        HostStandIns.register();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private int countTitles(Uri instances, String title) {
        Cursor cursor = resolver.query(instances, new String[] { "title" }, "visible=1 AND title=?",
                new String[] { title }, "begin");
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void weeklyEventShowsInInstancesOfItsDays() {
        Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter("account_name", "me").appendQueryParameter("account_type", "LOCAL").build();
        ContentValues calendar = new ContentValues();
        calendar.put("name", "me");
        long calendarId = ContentUris.parseId(resolver.insert(calendars, calendar));

        Time start = new Time();
        start.set(0, 30, 10, 15, 11, 2026);
        long begin = start.toMillis(false);
        ContentValues event = new ContentValues();
        event.put("calendar_id", calendarId);
        event.put("title", "standup");
        event.put("dtstart", begin);
        event.put("duration", "PT1H");
        event.put("eventTimezone", start.timezone);
        event.put("rrule", "FREQ=WEEKLY;COUNT=2");
        Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);

        int day = Time.getJulianDay(begin, start.gmtoff);
        Uri.Builder byDay = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(byDay, day);
        ContentUris.appendId(byDay, day + 14);
        assertEquals(2, countTitles(byDay.build(), "standup"));
        Uri.Builder dayAfter = CalendarContract.Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(dayAfter, day + 1);
        ContentUris.appendId(dayAfter, day + 6);
        assertEquals(0, countTitles(dayAfter.build(), "standup"));
        Uri.Builder hour = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(hour, begin + 30 * 60000L);
        ContentUris.appendId(hour, begin + 40 * 60000L);
        assertEquals(1, countTitles(hour.build(), "standup"));

        // An app's delete only marks the event; its instances go at once.
        resolver.delete(eventUri, null, null);
        assertEquals(0, countTitles(byDay.build(), "standup"));
    }

    @Test
    public void dataChangesRaiseTheRawContactVersion() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.DIRTY, 0).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, "Ann Lee").build());
        long rawId = ContentUris.parseId(resolver.applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
        long version = RawContactVersions.getRawContactVersion(RuntimeEnvironment.getApplication(), rawId);

        ContentValues phone = new ContentValues();
        phone.put(Data.RAW_CONTACT_ID, rawId);
        phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, "555 0100");
        resolver.insert(Data.CONTENT_URI, phone);

        assertEquals(version + 1, RawContactVersions.getRawContactVersion(RuntimeEnvironment.getApplication(), rawId));
        Cursor found = resolver.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, "lee"),
                new String[] { "display_name", "has_phone_number" }, null, null, null);
        found.moveToFirst();
        assertEquals("Ann Lee", found.getString(0));
        assertEquals(1, found.getInt(1));
        found.close();
    }
}
