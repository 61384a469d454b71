package com.lenovo.android.calendar.selectevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.Button;
import android.widget.ListView;

import com.lenovo.android.calendar.AllInOneActivity;
import com.lenovo.android.calendar.BackgroundLoads;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.common.backup.RestoreActivity;
import com.lenovo.android.calendar.craps.CalendarContract2.EventUris;
import com.lenovo.android.calendar.parser.CalendarParser;
import com.lenovo.android.calendar.vcalendar.ProgressListener2;
import com.lenovo.android.calendar.vcalendar.VCalendarComposer;
import com.lenovo.android.calendar.vcalendar.VCalendarExporter;
import com.lenovo.android.calendar.vcalendar.event.CalendarEvent;

import host.HostStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {
    private static final long START = 1773302400000L; // 2026-03-12 08:00 UTC
    private static final ProgressListener2 QUIET = new ProgressListener2() {
        public void onProgress(int currentCnt, int totalCnt) {
        }

        public void onComplete(int successCnt, int totalCnt, Object obj) {
        }

        public void onFinished(int finishedCnt, int totalCnt) {
        }
    };
    private ContentResolver resolver;
    private long calendarId;

    @Before
    public void setUp() {
        HostStandIns.register();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri calendars = Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "me")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
        ContentValues values = new ContentValues();
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        calendarId = ContentUris.parseId(resolver.insert(calendars, values));
    }

    @After
    public void endBackgroundLoads() throws Exception {
        BackgroundLoads.endAll();
    }

    private int insertEvent(String title, String description, long start, long end, boolean allDay,
            String duration, String rrule) {
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events.TITLE, title);
        values.put(Events.DESCRIPTION, description);
        values.put(Events.DTSTART, start);
        if (end != 0) {
            values.put(Events.DTEND, end);
        }
        values.put(Events.DURATION, duration);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        values.put(Events.RRULE, rrule);
        values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : "Europe/Berlin");
        return (int) ContentUris.parseId(resolver.insert(Events.CONTENT_URI, values));
    }

    private long insertReminder(String title, int type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("Title", title);
        values.put("Description", "first line\nsecond line");
        values.put("StartDate", START);
        values.put("HasAlarm", 1);
        values.put("alarm_type", 2);
        values.put("from_location", "Bern");
        return ContentUris.parseId(resolver.insert(EventUris.APP_EVENT, values));
    }

    /** Runs the main looper while loaders and worker threads work, until done holds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Activity open(Class<? extends Activity> type, Intent intent) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    /** Waits for the list's one row and checks it. */
    private static void checkTheOnlyRow(Activity activity) throws InterruptedException {
        ListView list = list(activity);
        await(() -> list.getCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the action button, confirms and waits until the screen closes. */
    private static void runAction(Activity activity) throws InterruptedException {
        activity.findViewById(R.id.action_btn).performClick();
        confirm();
        await(activity::isFinishing);
    }

    private static File[] files(String dir, String suffix) {
        File[] files = new File(Environment.getExternalStorageDirectory(), dir).listFiles((d, name) -> name.endsWith(suffix));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    /** Puts a reminder file that holds no reminder where the import screen looks. */
    private static void emptyReminderFile() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Calendar/Reminder");
        assertTrue(dir.mkdirs());
        Files.write(new File(dir, "empty.rmd").toPath(), "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Opens the screen in the given mode, checks its one row, runs the action and gives the toast. */
    private String actOnTheOnlyRow(int mode) throws Exception {
        Activity activity = open(SelectEventActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SelectEventActivity.class).putExtra("mode", mode));
        checkTheOnlyRow(activity);
        runAction(activity);
        return ShadowToast.getTextOfLatestToast();
    }

    private void parseAndImport(File file) {
        CalendarParser parser = new CalendarParser(Uri.fromFile(file), RuntimeEnvironment.getApplication(), null);
        assertTrue(parser.parse());
        parser.importEntries();
    }

    @Test
    public void exportedEventsParseBackWithTheirFields() throws Exception {
        int allDay = insertEvent("Zürich = trip", "bring\nboots", START - 8 * 3600000L, START + 16 * 3600000L,
                true, null, null);
        int weekly = insertEvent("Stand-up", null, START, 0, false, "PT15M", "FREQ=WEEKLY;BYDAY=MO,TH");

        AllInOneActivity main = BackgroundLoads.watch(Robolectric.buildActivity(AllInOneActivity.class).setup().get());
        shadowOf(main).clickMenuItem(R.id.action_export_events);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Activity activity = open(SelectEventActivity.class, intent);
        ListView list = list(activity);
        await(() -> list.getCount() == 2);
        activity.findViewById(R.id.btn2).performClick();
        assertEquals(2, list.getCheckedItemCount());
        runAction(activity);
        assertEquals("Events exported", ShadowToast.getTextOfLatestToast());

        File[] exported = files("VCalendar", ".vcs");
        assertEquals(2, exported.length);
        String text = new String(Files.readAllBytes(exported[0].toPath()), StandardCharsets.UTF_8)
                + new String(Files.readAllBytes(exported[1].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("SUMMARY;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Z=C3=BCrich =3D trip"));

        // The originals go; what comes back is read from the files alone.
        resolver.delete(Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null);
        for (File file : exported) {
            parseAndImport(file);
        }
        ArrayList<CalendarEvent> events = CalendarEvent.query(activity, null, null);
        assertEquals(2, events.size());
        CalendarEvent first = events.get(0);
        assertEquals("Zürich = trip", first.title);
        assertEquals("bring\nboots", first.description);
        assertTrue(first.allDay);
        assertEquals(START - 8 * 3600000L, first.dtstart);
        assertEquals(START + 16 * 3600000L, first.dtend);
        CalendarEvent second = events.get(1);
        assertEquals("Stand-up", second.title);
        assertFalse(second.allDay);
        assertEquals(START, second.dtstart);
        assertEquals("PT15M", second.duration);
        assertEquals("FREQ=WEEKLY;BYDAY=MO,TH", second.rrule);
    }

    @Test
    public void deletesTheSelectedEventsOnly() throws Exception {
        insertEvent("one", null, START, START + 3600000L, false, null, null);
        insertEvent("two", null, START + 7200000L, START + 10800000L, false, null, null);
        insertEvent("three", null, START + 14400000L, START + 18000000L, false, null, null);
        Activity activity = open(SelectEventActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SelectEventActivity.class).putExtra("mode", SelectEventFragment.MODE_DELETE));
        ListView list = list(activity);
        await(() -> list.getCount() == 3);
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertEquals("2 selected", activity.getTitle().toString());
        runAction(activity);
        assertEquals("Events deleted", ShadowToast.getTextOfLatestToast());
        ArrayList<CalendarEvent> left = CalendarEvent.query(activity, null, null);
        assertEquals(1, left.size());
        assertEquals("two", left.get(0).title);
    }

    @Test
    public void anExportScreenRecreatedOnRotationStillExports() throws Exception {
        insertEvent("one", null, START, START + 3600000L, false, null, null);
        Activity activity = Robolectric.buildActivity(SelectEventActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SelectEventActivity.class).putExtra("mode", SelectEventFragment.MODE_EXPORT)).setup().recreate().get();
        checkTheOnlyRow(activity);
        runAction(activity);
        assertEquals(1, files("VCalendar", ".vcs").length);
        assertEquals(1, CalendarEvent.query(activity, null, null).size());
    }

    @Test
    public void anEmptySelectionExportsNothingAndSaysSo() throws Exception {
        insertEvent("one", null, START, START + 3600000L, false, null, null);
        Activity activity = open(SelectEventActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                SelectEventActivity.class).putExtra("mode", SelectEventFragment.MODE_EXPORT));
        ListView list = list(activity);
        await(() -> list.getCount() == 1);
        assertEquals("0 selected", activity.getTitle().toString());
        assertFalse(activity.findViewById(R.id.action_btn).isEnabled());
        assertFalse(activity.findViewById(R.id.btn1).isEnabled());
        assertEquals("Export (0)", ((Button) activity.findViewById(R.id.btn1)).getText().toString());
        assertEquals(0, files("VCalendar", ".vcs").length);
    }

    @Test
    public void anExportedReminderImportsIntoAnEmptyTable() throws Exception {
        insertReminder("Pay rent ✓", 1);
        assertEquals("Reminders exported", actOnTheOnlyRow(SelectEventActivity.MODE_REMINDER_EXPORT));
        assertEquals(1, files("Calendar/Reminder", ".rmd").length);
        resolver.delete(EventUris.APP_EVENT, null, null);

        assertEquals("Reminders imported", actOnTheOnlyRow(SelectEventActivity.MODE_IMPORT));

        Cursor c = resolver.query(EventUris.APP_EVENT, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Pay rent ✓", c.getString(c.getColumnIndex("Title")));
        assertEquals("first line\nsecond line", c.getString(c.getColumnIndex("Description")));
        assertEquals(START, c.getLong(c.getColumnIndex("StartDate")));
        assertEquals(1, c.getInt(c.getColumnIndex("type")));
        assertEquals(2, c.getInt(c.getColumnIndex("alarm_type")));
        assertEquals("Bern", c.getString(c.getColumnIndex("from_location")));
        c.close();
    }

    @Test
    public void aReminderFileWithNothingToImportReportsFailure() throws Exception {
        emptyReminderFile();
        assertEquals("Reminders could not be imported", actOnTheOnlyRow(SelectEventActivity.MODE_IMPORT));
    }

    @Test
    public void anImportEndingAfterTheScreenWasRecreatedIsDropped() throws Exception {
        emptyReminderFile();
        ActivityController<SelectEventActivity> screen = Robolectric.buildActivity(SelectEventActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectEventActivity.class)
                        .putExtra("mode", SelectEventActivity.MODE_IMPORT)).setup();
        checkTheOnlyRow(screen.get());
        Handler result = ReflectionHelpers.getField(
                screen.get().getFragmentManager().findFragmentById(android.R.id.content), "importHandler");
        screen.get().findViewById(R.id.action_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // runs the OK click alone, which starts the import thread; the screen is recreated after
        // the thread has posted its result and before the main looper runs it
        shadowOf(Looper.getMainLooper()).runOneTask();
        for (int i = 0; i < 250 && !result.hasMessages(0); i++) {
            Thread.sleep(20);
        }
        assertTrue(result.hasMessages(0));
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void restoresListsAndDeletesABackup() throws Exception {
        Intent restore = new Intent(RuntimeEnvironment.getApplication(), RestoreActivity.class);
        Activity empty = open(RestoreActivity.class, restore);
        shadowOf(empty).clickMenuItem(R.id.restore_latest);
        await(() -> "No backup could be restored".equals(ShadowToast.getTextOfLatestToast()));

        int eventId = insertEvent("backed up", null, START, START + 3600000L, false, null, null);
        long reminderId = insertReminder("backed up too", 4);
        File backup = new File(Environment.getExternalStorageDirectory(), "LenovoCalendar/BackUp/" + START);
        assertTrue(backup.mkdirs());
        assertTrue(new VCalendarComposer(new File(backup, "event.vcs"), empty, eventId, QUIET).composeEvent(eventId));
        assertTrue(new VCalendarExporter(new File(backup, "reminder.rmd"), empty, reminderId, QUIET, 3)
                .exportReminder(reminderId));
        resolver.delete(Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(), null, null);
        resolver.delete(EventUris.APP_EVENT, null, null);

        Activity activity = open(RestoreActivity.class, restore);
        ListView list = list(activity);
        await(() -> list.getCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        confirm();
        assertEquals("backed up", CalendarEvent.query(activity, null, null).get(0).title);
        Cursor c = resolver.query(EventUris.APP_EVENT, new String[] { "Title", "type" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("backed up too", c.getString(0));
        assertEquals(4, c.getInt(1));
        c.close();

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        confirm();
        await(() -> list.getCount() == 0);
        assertFalse(backup.exists());
    }
}
