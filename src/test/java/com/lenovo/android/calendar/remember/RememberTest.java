package com.lenovo.android.calendar.remember;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lenovo.android.calendar.AllInOneActivity;
import com.lenovo.android.calendar.BackgroundLoads;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2.EventUris;
import com.lenovo.android.calendar.reminder.EditReminderActivity;
import com.lenovo.android.calendar.reminder.ReminderInfoActivity;
import com.lenovo.android.calendar.reminder.ReminderUtils;

import host.HostStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RememberTest {
    private static final long DAY = 86400000L;
    private Context context;

    @Before
    public void setUp() {
        HostStandIns.register();
        // The framework's clock shows the real time, as the editors' Calendar does.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void endBackgroundLoads() throws Exception {
        BackgroundLoads.endAll();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Saves the editor and waits for its background save to close it; returns the stored row. */
    private ContentValues save(Activity editor, Uri uri) throws InterruptedException {
        editor.findViewById(R.id.BtnSave).performClick();
        await(editor::isFinishing);
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            ContentValues row = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        } finally {
            c.close();
        }
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void lunarAnniversaryIsStoredWithItsNextYearlyAlert() throws Exception {
        long createTime = at(2024, Calendar.MAY, 1, 8, 30);
        EditRememberActivity editor = Robolectric.buildActivity(EditRememberActivity.class, new Intent()
                .putExtra("id", -1L).putExtra("add_remember_extra_key_create_time", createTime)).setup().get();
        ((EditText) editor.findViewById(R.id.RememberContent)).setText("Wedding");
        // Mid-Autumn Day of 2020, picked as a lunar date: the 15th day of the 8th lunar month.
        editor.onDateSelected(2020, Calendar.OCTOBER, 1, true, false);
        assertTrue(((CheckBox) editor.findViewById(R.id.checkbox_lunar)).isChecked());

        ContentValues row = save(editor, EventUris.APP_EVENT_REMEMBER);
        assertEquals(4, (int) row.getAsInteger("type"));
        assertEquals(1, (int) row.getAsInteger("state"));

        // The next Mid-Autumn Day after now, at the chosen 08:30.
        long[] midAutumns = { at(2026, Calendar.SEPTEMBER, 25, 8, 30), at(2027, Calendar.SEPTEMBER, 15, 8, 30),
                at(2028, Calendar.OCTOBER, 3, 8, 30), at(2029, Calendar.SEPTEMBER, 22, 8, 30),
                at(2030, Calendar.SEPTEMBER, 12, 8, 30), at(2031, Calendar.OCTOBER, 1, 8, 30) };
        long expected = 0;
        for (int i = midAutumns.length - 1; i >= 0; i--) {
            if (midAutumns[i] > System.currentTimeMillis()) {
                expected = midAutumns[i];
            }
        }
        assertEquals(expected, (long) row.getAsLong("next_alarm_time"));
        assertEquals(expected, alarm("com.lenovo.android.calendar.ACTION_REMEMBER_ALARM").triggerAtTime);
    }

    @Test
    public void anniversaryOpenedFromItsNotificationArmsItsNextAlarmAgain() throws Exception {
        ReminderUtils.saveRemember(context, "Wedding", "", System.currentTimeMillis() + 3 * DAY, 1, -1, 1, 0);
        ShadowAlarmManager.ScheduledAlarm armed = alarm("com.lenovo.android.calendar.ACTION_REMEMBER_ALARM");
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.cancel(armed.operation);
        assertEquals(null, alarm("com.lenovo.android.calendar.ACTION_REMEMBER_ALARM"));

        long id = Long.parseLong(shadowOf(armed.operation).getSavedIntent().getData().getLastPathSegment());
        Robolectric.buildActivity(EditRememberActivity.class, new Intent().putExtra("id", id)
                .putExtra("notification_id", true)).setup();
        assertEquals(armed.triggerAtTime, alarm("com.lenovo.android.calendar.ACTION_REMEMBER_ALARM").triggerAtTime);
    }

    @Test
    public void notificationOfADeletedAnniversaryStillOpensTheEditor() {
        EditRememberActivity editor = Robolectric.buildActivity(EditRememberActivity.class, new Intent()
                .putExtra("id", 99L).putExtra("notification_id", true)).setup().get();
        assertNotNull(editor.findViewById(R.id.BtnSave));
    }

    @Test
    public void countdownShowsItsDaysLeftAndArmsItsAlarm() throws Exception {
        long due = System.currentTimeMillis() + 10 * DAY + 120000L;
        EditCountdownActivity editor = Robolectric.buildActivity(EditCountdownActivity.class, new Intent()
                .putExtra("id", -1L).putExtra("add_countdown_extra_key_create_time", due)).setup().get();
        ((EditText) editor.findViewById(R.id.RememberContent)).setText("Exam");

        ContentValues row = save(editor, EventUris.APP_EVENT_COUNTDOWN);
        long nextAlarm = row.getAsLong("next_alarm_time");
        assertEquals(due / 60000L, nextAlarm / 60000L);
        assertEquals(nextAlarm, alarm("com.lenovo.android.calendar.ACTION_COUNTDOWN_ALARM").triggerAtTime);

        ReminderInfoActivity info = Robolectric.buildActivity(ReminderInfoActivity.class,
                new Intent().putExtra("id", (long) row.getAsLong("_id"))).setup().get();
        TextView daysLeft = (TextView) info.findViewById(R.id.other_time);
        await(() -> daysLeft.getText().length() > 0);
        assertEquals("10 " + context.getString(R.string.day_left_ind), daysLeft.getText().toString());
    }

    @Test
    public void daysSinceItemRepeatingEveryTwoWeeksArmsItsNextAlert() throws Exception {
        long start = System.currentTimeMillis() - 10 * DAY;
        EditPasttimeActivity editor = Robolectric.buildActivity(EditPasttimeActivity.class, new Intent()
                .putExtra("id", -1L).putExtra("add_pasttime_extra_key_create_time", start)).setup().get();
        ((EditText) editor.findViewById(R.id.RememberContent)).setText("Quit smoking");
        ((CheckBox) editor.findViewById(R.id.cbrepeat)).setChecked(true);
        ((EditText) editor.findViewById(R.id.daynum)).setText("2");
        ((Spinner) editor.findViewById(R.id.pasttime_remindertype)).setSelection(1);

        ContentValues row = save(editor, EventUris.APP_EVENT_PASTTIME);
        assertEquals(1, (int) row.getAsInteger("state"));
        long nextAlarm = row.getAsLong("next_alarm_time");
        // two weeks after the start, to the minute
        assertEquals((start + 14 * DAY) / 60000L, nextAlarm / 60000L);
        assertEquals(nextAlarm, alarm("com.lenovo.android.calendar.ACTION_PASTTIME_ALARM").triggerAtTime);
    }

    @Test
    public void deletingTwoCountdownsCancelsBothAlarms() throws Exception {
        ReminderUtils.saveCountdown(context, "Exam", "", System.currentTimeMillis() + 5 * DAY, 1, -1, 1, 0);
        ReminderUtils.saveCountdown(context, "Trip", "", System.currentTimeMillis() + 6 * DAY, 1, -1, 1, 0);
        Cursor c = context.getContentResolver().query(EventUris.APP_EVENT_COUNTDOWN, null, null, null, "_id");
        while (c.moveToNext()) {
            ReminderUtils.deleteCountdown(context, c.getLong(c.getColumnIndex("_id")));
        }
        c.close();
        assertEquals(null, alarm("com.lenovo.android.calendar.ACTION_COUNTDOWN_ALARM"));
    }

    /**
     * MainActivity embeds its pages through LocalActivityManager, which asks the system package
     * manager for the SDK sandbox's package; the host's stand-in for that service does not answer
     * it, so it answers here as a device's would.
     */
    private static void answerSdkSandboxPackage() throws Exception {
        Context systemContext = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getSystemContext();
        PackageManager system = systemContext.getPackageManager();
        Object service = ReflectionHelpers.getField(system, "mPM");
        Class<?> type = Class.forName("android.content.pm.IPackageManager");
        ReflectionHelpers.setField(system, "mPM", Proxy.newProxyInstance(type.getClassLoader(),
                new Class<?>[] { type }, (proxy, method, args) -> "getSdkSandboxPackageName".equals(method.getName())
                        ? "com.android.sdksandbox" : method.invoke(service, args)));
    }

    @Test
    public void storedCountdownOpensOnItsTabAndIsDeletedWithItsAlarm() throws Exception {
        answerSdkSandboxPackage();
        AllInOneActivity main = BackgroundLoads.watch(Robolectric.buildActivity(AllInOneActivity.class).setup().get());
        shadowOf(main).clickMenuItem(R.id.action_new_remember);
        MainActivity created = Robolectric.buildActivity(MainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(0, ((ViewPager) created.findViewById(R.id.viewpage)).getCurrentItem());

        ReminderUtils.saveCountdown(context, "Exam", "", System.currentTimeMillis() + 5 * DAY, 1, -1, 1, 0);
        Cursor c = context.getContentResolver().query(EventUris.APP_EVENT_COUNTDOWN, null, null, null, null);
        c.moveToFirst();
        long id = c.getLong(c.getColumnIndex("_id"));
        c.close();
        assertNotNull(alarm("com.lenovo.android.calendar.ACTION_COUNTDOWN_ALARM"));

        MainActivity screen = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("id", id).putExtra("add_MainReminder_extra_key_create_time", -1)).setup().get();
        assertEquals(2, ((ViewPager) screen.findViewById(R.id.viewpage)).getCurrentItem());
        Activity page = screen.localActivityManager.getActivity("C");
        assertEquals("Exam", ((TextView) page.findViewById(R.id.RememberContent)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        c = context.getContentResolver().query(EventUris.APP_EVENT_COUNTDOWN, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(null, alarm("com.lenovo.android.calendar.ACTION_COUNTDOWN_ALARM"));
    }

    @Test
    public void closingTheScreenDestroysItsEmbeddedEditor() throws Exception {
        answerSdkSandboxPackage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()
                .putExtra("id", -1L).putExtra("add_MainReminder_extra_key_create_time", at(2024, Calendar.MAY, 1, 8, 30)))
                .setup();
        Activity editor = controller.get().localActivityManager.getActivity("A");
        assertTrue(editor instanceof EditReminderActivity);

        controller.get().finish();
        controller.pause().stop().destroy();
        assertTrue(editor.isDestroyed());
    }
}
