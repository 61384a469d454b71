package com.lenovo.android.calendar.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.reminder.ReminderUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	private static final long MINUTE = 60000L;
	private static final long DAY = 86400000L;
	private Application app;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager notifications;
	private long clock;
	private long now;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		clock = System.currentTimeMillis();
		now = clock / MINUTE * MINUTE;
		// android.text.format.Time reads the framework clock, which Robolectric starts at 1970
		SystemClock.setCurrentTimeMillis(clock);
	}

	/** The framework's clock to the second, as android.text.format.Time reads it. */
	private static long frameworkNow() {
		android.text.format.Time time = new android.text.format.Time();
		time.setToNow();
		return time.toMillis(false);
	}

	/** A daily reminder (alarm at its start time) whose stored next alarm is the given time. */
	private long reminder(String title, long nextAlarm) {
		ContentValues values = new ContentValues();
		values.put("type", 1);
		values.put("Title", title);
		values.put("StartDate", nextAlarm - 10 * DAY);
		values.put("HasAlarm", 1);
		values.put("alarm_time", 0);
		values.put("alarm_type", 1);
		values.put("SkipCount", 0);
		values.put("next_alarm_time", nextAlarm);
		return ContentUris.parseId(app.getContentResolver().insert(CalendarContract2.EventUris.APP_EVENT_REMINDER, values));
	}

	private long nextAlarm(Uri uri, long id) {
		Cursor c = app.getContentResolver().query(uri, null, "_id=" + id, null, null);
		assertTrue(c.moveToFirst());
		long next = c.getLong(c.getColumnIndex("next_alarm_time"));
		c.close();
		return next;
	}

	/**
	 * Delivers a broadcast to the receiver that the manifest resolves it to (Robolectric's own
	 * delivery leaves out the data part of manifest filters), then runs the service that it starts.
	 */
	private Intent deliver(Intent broadcast) {
		List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
		assertTrue(receivers.stream().anyMatch(r -> AlertReceiver.class.getName().equals(r.activityInfo.name)));
		new AlertReceiver().onReceive(app, broadcast);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ReminderService.class.getName(), started.getComponent().getClassName());
		ReminderService service = Robolectric.buildService(ReminderService.class, started).create().startCommand(0, 1).get();
		shadowOf((Looper) ReflectionHelpers.getField(service, "looper")).idle();
		assertTrue(shadowOf(service).isStoppedBySelf());
		return started;
	}

	private Intent alarmBroadcast(String kind, Uri uri, long id) {
		return new Intent("com.lenovo.android.calendar.ACTION_" + kind, Uri.parse(uri + "/" + id)).putExtra("id", id);
	}

	private CharSequence text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText();
	}

	@Test
	public void dueReminderAlarmNotifiesOrShowsAlarmScreenAndArmsTheNextDay() {
		long due = now - 2 * MINUTE;
		long id = reminder("Water the plants", due);
		Intent started = deliver(alarmBroadcast("REMINDER_ALARM", CalendarContract2.EventUris.APP_EVENT_REMINDER, id));
		assertEquals("action.start_reminder_alarm", started.getAction());

		// pop-ups are off by default: a notification, under the id that opening the item cancels
		Notification n = notifications.getNotification(ReminderService.buildNotificationId(id, "action.start_reminder_alarm"));
		assertNotNull(n);
		assertEquals("Water the plants", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(id, shadowOf(n.contentIntent).getSavedIntent().getLongExtra("id", -1));
		// the daily item is armed for tomorrow
		assertEquals(due + DAY, nextAlarm(CalendarContract2.EventUris.APP_EVENT_REMINDER, id));
		assertEquals(due + DAY, alarms.peekNextScheduledAlarm().getTriggerAtMs());

		PreferenceUtil.getSharedPreferences(app).edit().putBoolean("preferences_alerts_popup", true).commit();
		long second = reminder("Call home", now);
		deliver(alarmBroadcast("REMINDER_ALARM", CalendarContract2.EventUris.APP_EVENT_REMINDER, second));
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
		ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, screen).setup();
		assertEquals("Call home", text(controller.get(), R.id.content_title).toString());
		assertEquals(app.getString(R.string.event_info_reminders_label), text(controller.get(), R.id.content_type).toString());
		// a tap on the item opens it and closes the alarm
		controller.get().findViewById(R.id.content_pane).performClick();
		assertEquals(second, shadowOf(controller.get()).getNextStartedActivity().getLongExtra("id", -1));
		assertTrue(controller.get().isFinishing());
		controller.pause().destroy();
	}

	@Test
	public void alarmOutsideTheHalfHourWindowDoesNothing() {
		long later = now + 2 * 60 * MINUTE;
		long id = reminder("Later", later);
		deliver(alarmBroadcast("REMINDER_ALARM", CalendarContract2.EventUris.APP_EVENT_REMINDER, id));
		assertTrue(notifications.getAllNotifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(later, nextAlarm(CalendarContract2.EventUris.APP_EVENT_REMINDER, id));
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void snoozeArmsTheAlarmScreenFiveMinutesLater() {
		long id = reminder("Stretch", now);
		Intent intent = new Intent("action.start_reminder_alarm").setClass(app, AlarmActivity.class).putExtra("id", id);
		ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, intent).setup();
		// Robolectric moves the framework clock on as the screen's frames run, so the click's "now"
		// is read from that clock around the click.
		long before = frameworkNow();
		controller.get().findViewById(R.id.snooze_button).performClick();
		long after = frameworkNow();
		assertTrue(controller.get().isFinishing());
		controller.pause().destroy();

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		long at = scheduled.get(0).getTriggerAtMs();
		assertTrue(at >= before + 5 * MINUTE && at <= after + 5 * MINUTE);
		Intent again = shadowOf(scheduled.get(0).operation).getSavedIntent();
		assertEquals(AlarmActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(id, again.getLongExtra("id", -1));
		assertNotNull(notifications.getNotification(ReminderService.buildNotificationId(id, "action.start_reminder_alarm")));
	}

	@Test
	public void anAlarmForADeletedReminderLetsTheScreenSleep() {
		long id = reminder("Gone", now);
		app.getContentResolver().delete(Uri.parse(CalendarContract2.EventUris.APP_EVENT_REMINDER + "/" + id), null, null);
		Intent intent = new Intent("action.start_reminder_alarm").setClass(app, AlarmActivity.class).putExtra("id", id);
		// finish() in onCreate skips onStart and onResume, as on a device
		ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class, intent).create();
		assertTrue(controller.get().isFinishing());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.destroy();
	}

	@Test
	public void bootRestoresMissedAlarmsAndReschedulesAll() {
		long missed = reminder("Missed", now - 60 * MINUTE);
		long future = reminder("Future", now + 3 * 60 * MINUTE);
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));

		assertNotNull(notifications.getNotification(ReminderService.buildNotificationId(missed, "action.start_reminder_alarm")));
		assertEquals(1, notifications.getAllNotifications().size());
		assertEquals(now - 60 * MINUTE + DAY, nextAlarm(CalendarContract2.EventUris.APP_EVENT_REMINDER, missed));
		boolean futureArmed = false;
		boolean birthdayRefresh = false;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent armed = shadowOf(alarm.operation).getSavedIntent();
			futureArmed |= alarm.getTriggerAtMs() == now + 3 * 60 * MINUTE && armed.getLongExtra("id", -1) == future;
			birthdayRefresh |= alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP
					&& (app.getPackageName() + ".BIRTHDAY_ALERT_UPDATE").equals(armed.getAction());
		}
		assertTrue(futureArmed);
		assertTrue(birthdayRefresh);
	}

	@Test
	public void birthdayAndCreditCardAlarmsReachTheUser() {
		ContentValues values = new ContentValues();
		values.put("Name", "Ada");
		values.put("year", 1990);
		values.put("month", 12);
		values.put("day", 10);
		values.put("IsLunar", 0);
		values.put("ignoreYear", 0);
		values.put("HasAlarm", 1);
		values.put("is_deleted", 0);
		values.put("next_alarm_time", now);
		long birthday = ContentUris.parseId(app.getContentResolver().insert(CalendarContract2.BirthdayUris.APP_BIRTHDAY, values));
		Intent started = deliver(alarmBroadcast("BIRTHDAY_ALERT", CalendarContract2.BirthdayUris.APP_BIRTHDAY, birthday));
		assertEquals("action.start_birthday_alarm", started.getAction());
		Notification n = notifications.getNotification(ReminderService.buildNotificationId(birthday, "action.start_birthday_alarm"));
		assertEquals("Ada", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		PreferenceUtil.getSharedPreferences(app).edit().putBoolean("preferences_alerts_popup", true).commit();
		values = new ContentValues();
		values.put("type", 0);
		values.put("Title", "Bank");
		values.put("HasAlarm", 1);
		values.put("next_alarm_time", now);
		long card = ContentUris.parseId(app.getContentResolver().insert(CalendarContract2.EventUris.APP_EVENT_CARD, values));
		deliver(alarmBroadcast("CREDITCARD_ALARM", CalendarContract2.EventUris.APP_EVENT_CARD, card)
				.putExtra("reminderType", "reminderType2"));
		ActivityController<AlarmActivity> controller = Robolectric.buildActivity(AlarmActivity.class,
				shadowOf(app).getNextStartedActivity()).setup();
		assertEquals("Bank", text(controller.get(), R.id.content_title).toString());
		assertEquals(app.getString(R.string.str_x_day_left, 2), text(controller.get(), R.id.content_others).toString());
		controller.get().onBackPressed();
		assertTrue(controller.get().isFinishing());
		controller.pause().destroy();
	}
}
