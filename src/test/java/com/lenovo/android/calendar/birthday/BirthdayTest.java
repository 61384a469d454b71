package com.lenovo.android.calendar.birthday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.AllInOneActivity;
import com.lenovo.android.calendar.BackgroundLoads;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.birthday.detail.BirthdayDetailActivity;
import com.lenovo.android.calendar.common.backup.ObjectFileUtils;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.day.DayEventRow;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;

import host.HostStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class BirthdayTest {
    private static final long DAY = 86400000L;
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        HostStandIns.register();
        // The host's clock shows the real time, as a device's would.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        BirthdayUtils.clearInstance();
        LunarCalendarUtil.reset();
    }

    @After
    public void endBackgroundLoads() throws Exception {
        BackgroundLoads.endAll();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Today plus the given days, at the default reminder time 10:00. */
    private static Calendar daysAhead(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, 10);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<Long>();
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        return times;
    }

    private ContentValues row(long id) {
        Cursor c = resolver.query(CalendarContract2.BirthdayUris.APP_BIRTHDAY, null, "_id=" + id, null, null);
        assertTrue(c.moveToFirst());
        ContentValues values = new ContentValues();
        android.database.DatabaseUtils.cursorRowToContentValues(c, values);
        c.close();
        return values;
    }

    private List<Long> ids(String where) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = resolver.query(CalendarContract2.BirthdayUris.APP_BIRTHDAY, new String[] { "_id" },
                where, null, "_id");
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    /** Fills the editor as the user does: name, then the date picker's answer, then Save. */
    private AddBirthday add(String name, int year, int month, int day, boolean lunar, boolean ignoreYear)
            throws Exception {
        AddBirthday editor = Robolectric.buildActivity(AddBirthday.class).setup().get();
        ((EditText) editor.findViewById(R.id.ETName)).setText(name);
        editor.onDateSelected(year, month, day, lunar, ignoreYear);
        editor.findViewById(R.id.BtnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** The detail screen's headline (age or plain "next birthday"). */
    private String headline(long id) throws Exception {
        Intent intent = new Intent(context, BirthdayDetailActivity.class).putExtra("id", id);
        Activity detail = Robolectric.buildActivity(BirthdayDetailActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) detail.findViewById(100)).getText().toString();
    }

    /** The detail screen's list for a birthday on 12 May 1990 without reminders. */
    private ListView detailRows(String name, boolean lunar, String note) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("year", 1990);
        values.put("month", 5);
        values.put("day", 12);
        if (lunar) {
            values.put("IsLunar", 1);
        }
        values.put("HasAlarm", 0);
        if (note != null) {
            values.put("note", note);
        }
        long id = ContentUris.parseId(resolver.insert(CalendarContract2.BirthdayUris.APP_BIRTHDAY, values));
        Intent intent = new Intent(context, BirthdayDetailActivity.class).putExtra("id", id);
        Activity detail = Robolectric.buildActivity(BirthdayDetailActivity.class, intent).setup().get();
        return (ListView) detail.findViewById(R.id.detailList);
    }

    @Test
    public void addedBirthdaysGetTheirNextAlarmAndAge() throws Exception {
        // Solar: the birthday is ten days ahead; reminders default to the day and the day before.
        Calendar solar = daysAhead(10);
        assertTrue(add("Ann", 1990, solar.get(Calendar.MONTH), solar.get(Calendar.DAY_OF_MONTH), false, false)
                .isFinishing());
        long ann = ids("Name='Ann'").get(0);
        assertEquals(solar.getTimeInMillis() - DAY, (long) row(ann).getAsLong("next_alarm_time"));
        assertTrue(alarmTimes().contains(solar.getTimeInMillis() - DAY));
        assertEquals("Next birthday she turns " + (solar.get(Calendar.YEAR) - 1990), headline(ann));

        // Lunar: born 30 lunar years before a lunar date some weeks ahead (a plain month, day < 30).
        LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
        Calendar next = null;
        LunarDate birth = null;
        for (int days = 20; birth == null; days++) {
            next = daysAhead(days);
            LunarDate l = lunarUtil.solarToLunar(next);
            if (l.lunarMonthType == 1 && l.lunarDay < 30 && lunarUtil.getLeapMonth(l.lunarYear - 30) != l.lunarMonth) {
                birth = new LunarDate(l.lunarYear - 30, l.lunarMonth, l.lunarDay);
            }
        }
        int[] picked = lunarUtil.lunarToSolar(birth);
        add("Bo", picked[0], picked[1], picked[2], true, false);
        long bo = ids("Name='Bo'").get(0);
        ContentValues stored = row(bo);
        assertEquals(1, (int) stored.getAsInteger("IsLunar"));
        assertEquals(birth.lunarMonth, (int) stored.getAsInteger("month"));
        assertEquals(next.getTimeInMillis() - DAY, (long) stored.getAsLong("next_alarm_time"));
        assertEquals("Next birthday she turns 30", headline(bo));

        // Without a year: the alarm still comes, and no age is shown.
        Calendar yearless = daysAhead(5);
        add("Cy", 2000, yearless.get(Calendar.MONTH), yearless.get(Calendar.DAY_OF_MONTH), false, true);
        long cy = ids("Name='Cy'").get(0);
        assertEquals(1, (int) row(cy).getAsInteger("ignoreYear"));
        assertEquals(yearless.getTimeInMillis() - DAY, (long) row(cy).getAsLong("next_alarm_time"));
        assertEquals("Next birthday", headline(cy));
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        Calendar date = daysAhead(3);
        AddBirthday editor = add("", 1990, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), false, false);
        assertFalse(editor.isFinishing());
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertTrue(ids(null).isEmpty());
    }

    private long insert(String name, Calendar date) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        values.put("year", 1990);
        values.put("month", date.get(Calendar.MONTH) + 1);
        values.put("day", date.get(Calendar.DAY_OF_MONTH));
        values.put("IsLunar", 0);
        values.put("ignoreYear", 0);
        values.put("HasAlarm", 1);
        values.put("birthday_reminders", 1);
        values.put("AlertTime", daysAhead(0).getTimeInMillis());
        long id = ContentUris.parseId(resolver.insert(CalendarContract2.BirthdayUris.APP_BIRTHDAY, values));
        BirthdayUtils.updateBirthdayAlarm(context, id);
        return id;
    }

    @Test
    public void turningRemindersOffCancelsTheScheduledAlarm() throws Exception {
        long id = insert("Soon", daysAhead(2));
        assertEquals(1, alarmTimes().size());
        Intent edit = new Intent(context, AddBirthday.class).putExtra("id", id);
        AddBirthday editor = Robolectric.buildActivity(AddBirthday.class, edit).setup().get();
        editor.findViewById(R.id.alert_switch).performClick();
        editor.findViewById(R.id.BtnSave).performClick();
        assertEquals(0, (int) row(id).getAsInteger("HasAlarm"));
        assertTrue(alarmTimes().isEmpty());
    }

    private BirthdayActivity openListFromMainScreen() throws Exception {
        Activity main = BackgroundLoads.watch(Robolectric.buildActivity(AllInOneActivity.class).setup().get());
        shadowOf(main).clickMenuItem(R.id.action_birthday);
        Intent started = shadowOf(main).getNextStartedActivity();
        final BirthdayActivity list = Robolectric.buildActivity(BirthdayActivity.class, started).setup().get();
        return list;
    }

    @Test
    public void theListSortsByDaysLeftAndCountsTodaysBirthdays() throws Exception {
        insert("Later", daysAhead(40));
        long today = insert("Today", daysAhead(0));
        insert("Soon", daysAhead(3));
        // Today's birthday shows in the main screen's day list and opens its detail.
        Activity main = BackgroundLoads.watch(Robolectric.buildActivity(AllInOneActivity.class).setup().get());
        final ListView dayList = (ListView) main.findViewById(android.R.id.list);
        waitFor(() -> dayList.getAdapter() != null && dayList.getAdapter().getCount() > dayList.getHeaderViewsCount());
        int row = dayList.getHeaderViewsCount();
        assertEquals("Today", ((DayEventRow) dayList.getAdapter().getItem(row)).title);
        dayList.performItemClick(null, row, dayList.getAdapter().getItemId(row));
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(BirthdayDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(today, detail.getLongExtra("id", 0));

        BirthdayActivity list = openListFromMainScreen();
        final ListView listView = (ListView) list.findViewById(android.R.id.list);
        waitFor(() -> listView.getAdapter().getCount() == 3);
        ListAdapter adapter = listView.getAdapter();
        assertEquals("Today", ((BirthdayInfo2) adapter.getItem(0)).name);
        assertEquals("Soon", ((BirthdayInfo2) adapter.getItem(1)).name);
        assertEquals("Later", ((BirthdayInfo2) adapter.getItem(2)).name);
        TextView header = (TextView) list.findViewById(R.id.today_birthday_num_indication);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("Today 1 birthday", header.getText().toString());
    }

    @Test
    public void multiSelectDeletesTheCheckedBirthdayAndItsAlarm() throws Exception {
        long soon = insert("Soon", daysAhead(2));
        long later = insert("Later", daysAhead(30));
        assertEquals(2, alarmTimes().size());
        BirthdayActivity list = openListFromMainScreen();
        final ListView listView = (ListView) list.findViewById(android.R.id.list);
        waitFor(() -> listView.getAdapter().getCount() == 2);
        View first = listView.getAdapter().getView(0, null, listView);
        listView.getOnItemLongClickListener().onItemLongClick(listView, first, 0, 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.myBottomActionMode).getVisibility());
        list.findViewById(R.id.deleteBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.isFinishing());
        assertEquals(1, ids(null).size());
        assertEquals(later, (long) ids(null).get(0));
        assertEquals(1, alarmTimes().size());
        assertFalse(ids(null).contains(soon));
    }

    @Test
    public void exportWritesTheCheckedBirthdaysToAFile() throws Exception {
        insert("Soon", daysAhead(2));
        insert("Later", daysAhead(30));
        Activity main = BackgroundLoads.watch(Robolectric.buildActivity(AllInOneActivity.class).setup().get());
        shadowOf(main).clickMenuItem(R.id.action_export_birthday);
        final BirthdayActivity export = Robolectric.buildActivity(BirthdayActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        final ListView listView = (ListView) export.findViewById(android.R.id.list);
        waitFor(() -> listView.getAdapter().getCount() == 2);
        listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, 1);
        export.findViewById(R.id.action_btn).performClick();
        waitFor(() -> export.isFinishing());
        assertEquals("Birthdays exported", ShadowToast.getTextOfLatestToast());
        File[] files = new File(Environment.getExternalStorageDirectory(), "Calendar/Birthday").listFiles();
        assertEquals(1, files.length);
        List<?> saved = (List<?>) ObjectFileUtils.readObjectFromFile(files[0].getPath());
        assertEquals(1, saved.size());
        assertEquals("Later", ((BirthdayInfo2) saved.get(0)).name);
    }

    private long contact(String name, String mimetype, String birthday) {
        Uri raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long rawId = ContentUris.parseId(raw);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(Event.START_DATE, birthday);
        values.put(Event.TYPE, Event.TYPE_BIRTHDAY);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        return rawId;
    }

    /** Opens the import screen, taps the given rows, and imports them with the default reminders. */
    private void importRows(int expectedRows, int... rows) throws Exception {
        final ImportFromContactActivity screen = Robolectric.buildActivity(ImportFromContactActivity.class)
                .setup().get();
        final ListView listView = (ListView) screen.findViewById(android.R.id.list);
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == expectedRows);
        for (int row : rows) {
            assertTrue(listView.getAdapter().isEnabled(row));
            listView.performItemClick(listView.getAdapter().getView(row, null, listView), row, row);
        }
        screen.findViewById(R.id.action_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment reminders = (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
        reminders.getDialog().findViewById(R.id.import_btn).performClick();
        waitFor(() -> screen.isFinishing());
        assertEquals("Birthdays imported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importFromContactsAddsNoDuplicates() throws Exception {
        long bob = contact("Bob", Event.CONTENT_ITEM_TYPE, "1985-03-04");
        long cara = contact("Cara", "vnd.android.cursor.item/lenovo_contact_lunar_birthday", "1992-08-15");
        importRows(2, 0, 1);
        List<Long> imported = ids("is_imported=1 AND is_deleted=0");
        assertEquals(2, imported.size());
        ContentValues bobRow = row(ids("RawContactId=" + bob).get(0));
        assertEquals("Bob", bobRow.getAsString("Name"));
        assertEquals(3, (int) bobRow.getAsInteger("month"));
        assertEquals(0, (int) bobRow.getAsInteger("IsLunar"));
        ContentValues caraRow = row(ids("RawContactId=" + cara).get(0));
        assertEquals(1, (int) caraRow.getAsInteger("IsLunar"));
        assertEquals(8, (int) caraRow.getAsInteger("month"));
        assertTrue(caraRow.getAsLong("next_alarm_time") > System.currentTimeMillis());

        // An imported birthday the user deleted is only flagged; importing it again restores
        // that row, and Cara's row stays disabled as already imported.
        long bobId = ids("RawContactId=" + bob).get(0);
        BirthdayUtils.deleteBirthday(context, (int) bobId);
        assertEquals(1, ids("is_deleted=0").size());
        importRows(2, 0);
        assertEquals(2, ids(null).size());
        assertEquals(0, (int) row(bobId).getAsInteger("is_deleted"));
    }

    @Test
    public void theDetailOfALunarBirthdayShowsItsNote() throws Exception {
        ListView rows = detailRows("Eve", true, "Likes tea");
        assertEquals(4, rows.getAdapter().getCount());
        View note = rows.getAdapter().getView(3, null, rows);
        assertEquals("Likes tea", ((TextView) note.findViewById(R.id.data)).getText().toString());
    }

    @Test
    @Config(qualifiers = "zh")
    public void theDetailShowsConstellationAndZodiac() throws Exception {
        ListView rows = detailRows("Dai", false, null);
        View solar = rows.getAdapter().getView(0, null, rows);
        View lunar = rows.getAdapter().getView(1, null, rows);
        assertEquals("Taurus", ((TextView) solar.findViewById(R.id.secondaryInfo)).getText().toString());
        assertEquals("Horse", ((TextView) lunar.findViewById(R.id.secondaryInfo)).getText().toString());
    }
}
