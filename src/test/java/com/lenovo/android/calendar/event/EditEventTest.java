package com.lenovo.android.calendar.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import antistatic.spinnerwheel.AbstractWheel;

import com.lenovo.android.calendar.EventController;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.TimeZoneAdapter;

import host.HostStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EditEventTest {
    /** 2026-03-02 09:00 in the default zone. */
    private long begin;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        HostStandIns.register();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Time time = new Time();
        time.set(0, 0, 9, 2, 2, 2026);
        begin = time.normalize(true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long insertEvent(String title) {
        return insertEvent(title, null);
    }

    /** An event of one hour; a recurring one (with rrule) has a duration instead of an end. */
    private long insertEvent(String title, String rrule) {
        Uri calendars = Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "me")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        long calendarId = ContentUris.parseId(resolver.insert(calendars, values));
        values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, title);
        values.put(Events.DTSTART, begin);
        if (rrule == null) {
            values.put(Events.DTEND, begin + DateUtils.HOUR_IN_MILLIS);
        } else {
            values.put(Events.RRULE, rrule);
            values.put(Events.DURATION, "PT1H");
        }
        values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        return ContentUris.parseId(resolver.insert(Events.CONTENT_URI, values));
    }

    private EditEventActivity editExisting(long id) {
        Intent intent = new Intent(Intent.ACTION_EDIT, ContentUris.withAppendedId(Events.CONTENT_URI, id));
        intent.setClass(RuntimeEnvironment.getApplication(), EditEventActivity.class);
        intent.putExtra("editMode", true);
        return Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
    }

    private static EventFragment eventFragment(EditEventActivity activity) {
        return (EventFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** Opens the time editor from the event's "when" row. */
    private static View openTimeEditor(EditEventActivity activity) {
        eventFragment(activity).editView.whenView.performClick();
        idle();
        return ((EditEventTimeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_frame)).getView();
    }

    private static AbstractWheel wheel(View timeView, int picker, int wheel) {
        return (AbstractWheel) timeView.findViewById(picker).findViewById(wheel);
    }

    private Cursor queryEvent(long id) {
        Cursor c = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, id), new String[] {
                Events.TITLE, Events.DTSTART, Events.DTEND, Events.EVENT_TIMEZONE, Events.DELETED }, null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void newEventIsSavedWithItsTimeReminderAndGuest() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditEventActivity.class)
                .putExtra("beginTime", begin).putExtra("endTime", begin + DateUtils.HOUR_IN_MILLIS);
        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class, intent).setup().get();
        EventFragment fragment = eventFragment(activity);
        fragment.editView.titleView.setText("Dentist");
        fragment.editView.attendeesView.setText("ann@example.com");
        fragment.editView.reminderView.setSelection(3);

        shadowOf(activity).clickMenuItem(R.id.action_done);

        assertTrue(activity.isFinishing());
        Cursor c = resolver.query(Events.CONTENT_URI, new String[] { Events._ID, Events.TITLE, Events.DTSTART,
                Events.DTEND }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Dentist", c.getString(1));
        assertEquals(begin, c.getLong(2));
        assertEquals(begin + DateUtils.HOUR_IN_MILLIS, c.getLong(3));
        String[] id = { c.getString(0) };
        c = resolver.query(CalendarContract.Reminders.CONTENT_URI, new String[] { CalendarContract.Reminders.MINUTES },
                "event_id=?", id, null);
        assertTrue(c.moveToFirst());
        assertEquals(10, c.getInt(0));
        c = resolver.query(CalendarContract.Attendees.CONTENT_URI,
                new String[] { CalendarContract.Attendees.ATTENDEE_EMAIL }, "event_id=?", id, null);
        assertTrue(c.moveToFirst());
        assertEquals("ann@example.com", c.getString(0));
    }

    @Test
    public void eventOpenedFromTheDayListIsShownThenDeleted() {
        long id = insertEvent("Standup");
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        EventController.getInstance(main).viewEvent(id, begin, begin + DateUtils.HOUR_IN_MILLIS, 0);
        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EventFragment fragment = eventFragment(activity);
        assertEquals("Standup", fragment.editView.titleView.getText().toString());
        assertFalse(fragment.editView.titleView.isEnabled());

        shadowOf(activity).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
        assertEquals(1, queryEvent(id).getInt(4));
    }

    /** Opens the event for editing, moves its start by some hours in the time editor and saves it. */
    private void moveStartAndSave(long id, int hours) {
        EditEventActivity activity = editExisting(id);
        View timeView = openTimeEditor(activity);
        AbstractWheel hour = wheel(timeView, R.id.start_picker_layout, R.id.hour_view);
        hour.setCurrentItem(hour.getCurrentItem() + hours);
        timeView.findViewById(R.id.btn_ok).performClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_done);
    }

    @Test
    public void movingTheStartMovesTheEndAndIsSaved() {
        long id = insertEvent("Standup");
        moveStartAndSave(id, 2);
        Cursor c = queryEvent(id);
        assertEquals(begin + 2 * DateUtils.HOUR_IN_MILLIS, c.getLong(1));
        assertEquals(begin + 3 * DateUtils.HOUR_IN_MILLIS, c.getLong(2));
    }

    @Test
    public void anEndBeforeTheStartIsRefused() {
        EditEventActivity activity = editExisting(insertEvent("Standup"));
        View timeView = openTimeEditor(activity);
        timeView.findViewById(R.id.end_layout).performClick();
        AbstractWheel hour = wheel(timeView, R.id.end_picker_layout, R.id.hour_view);
        hour.setCurrentItem(hour.getCurrentItem() - 3);
        timeView.findViewById(R.id.btn_ok).performClick();
        idle();

        assertEquals(activity.getString(R.string.str_end_must_after_start), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_frame)
                instanceof EditEventTimeFragment);
    }

    @Test
    public void anotherTimeZoneKeepsTheClockTimeAndIsRemembered() {
        long id = insertEvent("Call");
        EditEventActivity activity = editExisting(id);
        View timeView = openTimeEditor(activity);
        timeView.findViewById(R.id.timezone_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The footer row widens the short list to every zone.
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        idle();
        TimeZoneAdapter zones = (TimeZoneAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        int row = zones.getRowById("Pacific/Honolulu");
        list.performItemClick(null, row, row);
        timeView.findViewById(R.id.btn_ok).performClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_done);

        Time clock = new Time();
        clock.set(begin);
        clock.timezone = "Pacific/Honolulu";
        Cursor c = queryEvent(id);
        assertEquals(clock.normalize(true), c.getLong(1));
        assertEquals("Pacific/Honolulu", c.getString(3));
        assertTrue(new TimeZoneAdapter(activity, "UTC", begin).getRowById("Pacific/Honolulu") >= 0);
    }

    private Intent contact(String email) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.ACCOUNT_NAME, "me");
        long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values));
        if (email != null) {
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
            values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            values.put(ContactsContract.CommonDataKinds.Email.DATA, email);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
        Cursor c = resolver.query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId),
                new String[] { ContactsContract.RawContacts.CONTACT_ID }, null, null, null);
        c.moveToFirst();
        return new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, c.getLong(0)));
    }

    @Test
    public void aGuestPickedFromTheContactsIsAddedByAddress() {
        EditEventActivity activity = Robolectric.buildActivity(EditEventActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditEventActivity.class)).setup().get();
        EventFragment fragment = eventFragment(activity);
        fragment.editView.addAttendeeButton.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, contact("bob@example.com"));
        assertEquals("bob@example.com", fragment.editView.attendeesView.getText().toString());
        // A contact without an address adds nothing and says so.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, contact(null));
        assertEquals("bob@example.com", fragment.editView.attendeesView.getText().toString());
        assertEquals(activity.getString(R.string.no_invalid_email), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecurringEventKeepsItsLengthAsADuration() {
        long id = insertEvent("Gym", "FREQ=DAILY;COUNT=3");
        moveStartAndSave(id, 1);

        Cursor c = resolver.query(ContentUris.withAppendedId(Events.CONTENT_URI, id),
                new String[] { Events.DTSTART, Events.DTEND, Events.DURATION }, null, null, null);
        c.moveToFirst();
        assertEquals(begin + DateUtils.HOUR_IN_MILLIS, c.getLong(0));
        assertTrue(c.isNull(1));
        assertEquals("P3600S", c.getString(2));
    }
}
