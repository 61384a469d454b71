package com.lenovo.android.calendar.specialdayalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.lenovo.android.calendar.FestivalDetail;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.specialdayalarm.alarm.WorkAlarmBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SpecialDayAlarmTest {
	private final Locale locale = Locale.getDefault();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
	}

	private void setToday(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, 21, 0);
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
	}

	/** Registers the daily alarms and fires the one of the given type, as AlarmManager would. */
	private Notification fire(String type) throws Exception {
		SpecialDayAlarmManager.registerAlarms(app);
		List<ShadowAlarmManager.ScheduledAlarm> alarms =
				shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(2, alarms.size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
			if (type.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("type"))) {
				alarm.operation.send();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		return posted.get(0);
	}

	@Test
	public void theDayBeforeAHolidayPostsTheHolidayNotification() throws Exception {
		setToday(2014, Calendar.SEPTEMBER, 30);
		Notification n = fire(SpecialDayAlarmManager.workType);
		assertEquals("Tomorrow is a holiday", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// the flag that a screen-on re-sends by
		assertTrue(new WorkAlarmBuilder(SpecialDayAlarmManager.workType).isNotifyShown(app));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void aFestivalNotificationOpensItsDetail() throws Exception {
		setToday(2014, Calendar.OCTOBER, 1);
		Notification n = fire(SpecialDayAlarmManager.holidayType);
		assertEquals("Today is National Day", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(FestivalDetail.class.getName(), open.getComponent().getClassName());
		FestivalDetail detail = Robolectric.buildActivity(FestivalDetail.class, open).setup().get();
		assertEquals("National Day", ((TextView) detail.findViewById(R.id.festival_name)).getText().toString());
	}
}
