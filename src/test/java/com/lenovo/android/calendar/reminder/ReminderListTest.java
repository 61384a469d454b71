package com.lenovo.android.calendar.reminder;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.AllInOneActivity;
import com.lenovo.android.calendar.BackgroundLoads;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2.EventUris;
import com.lenovo.android.calendar.selectevent.SelectEventActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReminderListTest {
    private static final long DAY = 86400000L;
    private Context app;
    private ContentResolver resolver;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // android.text.format.Time reads the framework clock, which Robolectric starts at 1970
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void endBackgroundLoads() throws Exception {
        BackgroundLoads.endAll();
    }

    private int count(Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private void insert(ContentResolver resolver, int type, String title, long start, int hasAlarm,
            long nextAlarm, String fromLocation) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("Title", title);
        values.put("StartDate", start);
        values.put("HasAlarm", hasAlarm);
        values.put("next_alarm_time", nextAlarm);
        values.put("from_location", fromLocation);
        resolver.insert(EventUris.APP_EVENT, values);
    }

    private String titles(List<Map<String, Object>> bucket) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> item : bucket) {
            sb.append(item.get("title")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void loaderGroupsItemsByDayAndLeavesCardsFlightsAndTrafficOut() {
        long now = System.currentTimeMillis();
        insert(resolver, 1, "today-off", now, 0, 0, null);
        insert(resolver, 1, "today-on", now, 1, now + DAY, null);
        insert(resolver, 1, "tomorrow", now + DAY, 1, now + DAY, null);
        insert(resolver, 4, "later", now + 5 * DAY, 1, now + 5 * DAY, null);
        insert(resolver, 5, "overdue", now - 3 * DAY, 0, -1, null);
        insert(resolver, 0, "card", now, 1, now + DAY, null);
        insert(resolver, 3, "flight", now, 1, now + DAY, null);
        insert(resolver, 1, "traffic", now, 1, now + DAY, "traffic");

        List<List<Map<String, Object>>> groups =
                new GroupedReminderLoader(RuntimeEnvironment.getApplication()).queryGroupedReminders();

        assertEquals(4, groups.size());
        // within a day, items whose alarm is on come first
        assertEquals("today-on today-off", titles(groups.get(0)));
        assertEquals("tomorrow", titles(groups.get(1)));
        assertEquals("later", titles(groups.get(2)));
        assertEquals("overdue", titles(groups.get(3)));
    }

    @Test
    public void deleteFromTheListRemovesTheRowAndCancelsItsAlarm() {
        long start = System.currentTimeMillis() + 3 * DAY;
        ReminderUtils.saveReminder(app, 0, "Dentist", null, start, 1, 0, 0, -1, 0, -1, null);
        assertEquals(1, alarms.getScheduledAlarms().size());

        ReminderListActivity activity = Robolectric.buildActivity(ReminderListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Dentist", ((TextView) row.findViewById(R.id.reminder_title)).getText().toString());

        row.findViewById(R.id.delete_icon).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, count(EventUris.APP_EVENT_REMINDER));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void flightShowsInTheFlightListAndASwipeDeletesIt() {
        ContentValues values = new ContentValues();
        values.put("type", 3);
        values.put("Title", "CA");
        values.put("flight_id", "1831");
        values.put("StartDate", System.currentTimeMillis() + 2 * DAY);
        values.put("HasAlarm", 1);
        values.put("from_location", "Beijing Capital");
        values.put("to_location", "Shanghai Hongqiao");
        long id = ContentUris.parseId(resolver.insert(EventUris.APP_EVENT_FLIGHT, values));
        ReminderUtils.updateFlyAlarm(app, id);
        assertEquals(1, alarms.getScheduledAlarms().size());

        FlyListActivity activity = Robolectric.buildActivity(FlyListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("CA 1831", ((TextView) row.findViewById(R.id.fly_title)).getText().toString());

        float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, list.getWidth() * 0.9f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, list.getWidth() * 0.9f, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, count(EventUris.APP_EVENT_FLIGHT));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void mainScreenMenuOpensTheReminderCardAndFlightLists() {
        AllInOneActivity main = BackgroundLoads.watch(Robolectric.buildActivity(AllInOneActivity.class).setup().get());
        int[] items = {R.id.action_reminders, R.id.action_credit_cards, R.id.action_flights};
        Class<?>[] screens = {ReminderListActivity.class, CreditcardListActivity.class, FlyListActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(),
                    shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void multiSelectDeleteRemovesTheCheckedRowAndCancelsOnlyItsAlarm() throws Exception {
        long start = System.currentTimeMillis() + 3 * DAY;
        ReminderUtils.saveReminder(app, 0, "Dentist", null, start, 1, 0, 0, -1, 0, -1, null);
        ReminderUtils.saveReminder(app, 0, "Barber", null, start + DAY, 1, 0, 0, -1, 0, -1, null);
        assertEquals(2, alarms.getScheduledAlarms().size());

        ReminderListActivity host = Robolectric.buildActivity(ReminderListActivity.class).setup().get();
        shadowOf(host).clickMenuItem(R.id.action_delete);
        SelectEventActivity activity = Robolectric.buildActivity(SelectEventActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        activity.findViewById(R.id.btn1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        Cursor c = resolver.query(EventUris.APP_EVENT_REMINDER, null, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("Barber", c.getString(c.getColumnIndex("Title")));
        c.close();
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(start + DAY, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
    }
}
