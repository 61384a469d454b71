package com.lenovo.android.calendar.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import com.lenovo.android.calendar.BackgroundLoads;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;

import antistatic.spinnerwheel.AbstractWheel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmTest {
    private static final long DAY = 86400000L;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // android.text.format.Time reads the framework clock, which Robolectric starts at 1970
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    @After
    public void endBackgroundLoads() throws Exception {
        BackgroundLoads.endAll();
    }

    private long minute(long millis) {
        return millis / 60000L * 60000L;
    }

    @Test
    public void savingNewReminderInEditorStoresNextAlarmAndArmsIt() {
        long start = minute(System.currentTimeMillis() + 2 * DAY);
        Intent intent = new Intent(app, EditReminderActivity.class)
                .putExtra("add_reminder_extra_key_create_time", start);
        EditReminderActivity activity = Robolectric.buildActivity(EditReminderActivity.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.title)).setText("Dentist");
        activity.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = app.getContentResolver().query(CalendarContract2.EventUris.APP_EVENT_REMINDER,
                null, "Title='Dentist'", null, null);
        assertTrue(c.moveToFirst());
        long next = c.getLong(c.getColumnIndex("next_alarm_time"));
        assertEquals(start, next);
        c.close();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(start, scheduled.get(0).getTriggerAtMs());
        assertEquals("com.lenovo.android.calendar.ACTION_REMINDER_ALARM",
                shadowOf(scheduled.get(0).operation).getSavedIntent().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void repeatingReminderRollsToNextPeriodAndSkipMovesItOnePeriod() {
        long now = System.currentTimeMillis();
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(now - 10 * DAY);
        start.set(Calendar.HOUR_OF_DAY, 8);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        // daily: the next 08:00 after now
        long daily = ReminderUtils.getNextReminderAlarmTime(app, start.getTimeInMillis(), 0, 1, 0);
        assertTrue(daily > now && daily <= now + DAY);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(daily);
        assertEquals(8, next.get(Calendar.HOUR_OF_DAY));
        // one skip is one day later
        assertEquals(daily + DAY, ReminderUtils.getNextReminderAlarmTime(app, start.getTimeInMillis(), 0, 1, 1));

        // weekly: the start's weekday within the coming week
        long weekly = ReminderUtils.getNextReminderAlarmTime(app, start.getTimeInMillis(), 0, 3, 0);
        assertTrue(weekly > now && weekly <= now + 7 * DAY);
        next.setTimeInMillis(weekly);
        assertEquals(start.get(Calendar.DAY_OF_WEEK), next.get(Calendar.DAY_OF_WEEK));

        // one-off in the past: no next alarm, and saving it arms nothing
        assertEquals(-1L, ReminderUtils.getNextReminderAlarmTime(app, start.getTimeInMillis(), 0, 0, 0));
        ReminderUtils.saveReminder(app, 0, "Past", null, start.getTimeInMillis(), 1, 0, 0, -1, 0, -1, null);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void creditCardEditorSchedulesTheAlarmBeforeTheRepaymentDay() {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 10);
        due.set(Calendar.HOUR_OF_DAY, 10);
        due.set(Calendar.MINUTE, 0);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        EditCreditCardActivity activity = Robolectric.buildActivity(EditCreditCardActivity.class,
                new Intent(app, EditCreditCardActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.edittext_title)).setText("Bank");
        ((AbstractWheel) activity.findViewById(R.id.day_view)).setCurrentItem(due.get(Calendar.DAY_OF_MONTH) - 1);
        activity.findViewById(R.id.btn_save).performClick();

        // the default alerts are on the due day and one day before; the sooner is armed
        long expected = due.getTimeInMillis() - DAY;
        Cursor c = app.getContentResolver().query(CalendarContract2.EventUris.APP_EVENT_CARD,
                null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Bank", c.getString(c.getColumnIndex("Title")));
        assertEquals(due.get(Calendar.DAY_OF_MONTH), c.getInt(c.getColumnIndex("DayOfMonth")));
        assertEquals(expected, c.getLong(c.getColumnIndex("next_alarm_time")));
        c.close();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(expected, scheduled.get(0).getTriggerAtMs());
        assertEquals("com.lenovo.android.calendar.ACTION_CREDITCARD_ALARM",
                shadowOf(scheduled.get(0).operation).getSavedIntent().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anEditToAnExistingCardSurvivesRecreation() {
        ContentValues values = new ContentValues();
        values.put("Title", "Bank");
        values.put("DayOfMonth", 5);
        values.put("sms_id", -1);
        long id = ContentUris.parseId(app.getContentResolver().insert(CalendarContract2.EventUris.APP_EVENT_CARD, values));
        ActivityController<EditCreditCardActivity> controller = Robolectric.buildActivity(EditCreditCardActivity.class,
                new Intent(app, EditCreditCardActivity.class).putExtra("id", id)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) controller.get().findViewById(R.id.edittext_title)).setText("Other bank");
        // the card's row loads again on recreation; the unsaved edit must win over it
        EditCreditCardActivity activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_save).performClick();

        Cursor c = app.getContentResolver().query(CalendarContract2.EventUris.APP_EVENT_CARD,
                null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Other bank", c.getString(c.getColumnIndex("Title")));
        c.close();
    }
}
