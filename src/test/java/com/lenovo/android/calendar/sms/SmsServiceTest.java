package com.lenovo.android.calendar.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.PreferenceUtil;

import host.HostStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmsServiceTest {
	private Application app;
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		resolver = app.getContentResolver();
		HostStandIns.register();
		// the regex and holiday servers are asked on this machine, where nothing answers, so the
		// callers fall back to their assets
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("com.lenovo.android.calendar.host", "http://127.0.0.1:" + closed.getLocalPort());
		}
	}

	/** Delivers the action to the receiver that the manifest names, then runs the service it starts. */
	private void deliver(String action) {
		Intent broadcast = new Intent(action);
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
		assertEquals(1, receivers.size());
		assertEquals(SmsReceiver.class.getName(), receivers.get(0).activityInfo.name);
		new SmsReceiver().onReceive(app, broadcast);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SmsService.class.getName(), started.getComponent().getClassName());
		SmsService service = Robolectric.buildService(SmsService.class, started).create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(service, "looper")).idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	private long sms(String address, String body) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		return ContentUris.parseId(resolver.insert(Uri.parse("content://sms/inbox"), values));
	}

	private Cursor rows(Uri uri) {
		Cursor c = resolver.query(uri, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		return c;
	}

	private static String text(Cursor c, String column) {
		return c.getString(c.getColumnIndex(column));
	}

	@Test
	public void readSmsActionTurnsBankAndFlightMessagesIntoCardAndFlightRows() {
		long bank = sms("10690001", "Sample Bank: payment due 12/28 for Credit card ending 1234.");
		long flight = sms("10690002", "Sample Airlines: flight SA1234 on 12/20 at 08:30 from Beijing to Shanghai. Have a nice trip.");
		sms("10690001", "Your verification code is 123456.");

		deliver("com.lenovo.android.calendar.action.ACTION_READ_SMS_AUTHORITY_ON");

		// the message that matches no pattern adds nothing: one row each
		Cursor card = rows(CalendarContract2.EventUris.APP_EVENT_CARD);
		assertEquals("Credit card ending 1234", text(card, "Title"));
		assertEquals("Sample Bank", text(card, "Description"));
		assertEquals(28, card.getInt(card.getColumnIndex("DayOfMonth")));
		assertEquals(bank, card.getLong(card.getColumnIndex("sms_id")));
		card.close();
		Cursor fly = rows(CalendarContract2.EventUris.APP_EVENT_FLIGHT);
		assertEquals("SA1234", text(fly, "flight_id"));
		assertEquals("Beijing", text(fly, "from_location"));
		assertEquals("Shanghai", text(fly, "to_location"));
		assertEquals(flight, fly.getLong(fly.getColumnIndex("sms_id")));
		fly.close();
		// the card and flight lists drop their "read your messages" hint
		assertTrue(PreferenceUtil.getBoolean(app, "preferences_read_sms", false));
	}

	@Test
	public void holidayDataRequestRepliesWhenTheDataIsLoaded() {
		deliver("com.lenovo.deskclock.REQUEST_HOLIDAY_DATA");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.lenovo.deskclock.LOAD_HOLIDAY_DATA_COMPLETE", sent.get(sent.size() - 1).getAction());
	}

	/** A raw contact named Ann Lee born on the date; returns the uri of its birthday row. */
	private Uri birthdayContact(String date) {
		long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.DISPLAY_NAME, "Ann Lee");
		resolver.insert(ContactsContract.Data.CONTENT_URI, values);
		values = new ContentValues();
		values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
		values.put(ContactsContract.Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
		values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
		values.put(Event.START_DATE, date);
		return resolver.insert(ContactsContract.Data.CONTENT_URI, values);
	}

	@Test
	public void autoSyncBirthdayActionImportsContactsBirthdays() {
		birthdayContact("1990-05-12");

		deliver("com.lenovo.android.calendar.action.ACTION_AUTO_SYNC_BIRTHDAY_ON");

		Cursor birthday = rows(CalendarContract2.BirthdayUris.APP_BIRTHDAY);
		assertEquals(1, birthday.getInt(birthday.getColumnIndex("is_imported")));
		assertEquals(5, birthday.getInt(birthday.getColumnIndex("month")));
		assertEquals(12, birthday.getInt(birthday.getColumnIndex("day")));
		birthday.close();
	}

	@Test
	public void aChangedBirthdayOfAJoinedContactUpdatesItsRow() {
		// the raw contact is joined into another contact, so its contact id is not its own id
		long other = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
		Uri birthday = birthdayContact("1990-05-12");
		Cursor data = resolver.query(birthday, new String[] { ContactsContract.Data.RAW_CONTACT_ID }, null, null, null);
		data.moveToFirst();
		ContentValues join = new ContentValues();
		join.put(ContactsContract.RawContacts.CONTACT_ID, other);
		resolver.update(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, data.getLong(0)), join, null, null);
		data.close();
		deliver("com.lenovo.android.calendar.action.ACTION_AUTO_SYNC_BIRTHDAY_ON");

		ContentValues moved = new ContentValues();
		moved.put(Event.START_DATE, "1990-06-20");
		resolver.update(birthday, moved, null, null);
		deliver("com.lenovo.android.calendar.action.ACTION_AUTO_SYNC_BIRTHDAY_ON");

		Cursor row = rows(CalendarContract2.BirthdayUris.APP_BIRTHDAY);
		assertEquals(6, row.getInt(row.getColumnIndex("month")));
		assertEquals(20, row.getInt(row.getColumnIndex("day")));
		row.close();
	}
}
