package com.lenovo.android.calendar.month;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.MotionEvent;
import android.widget.EditText;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lenovo.android.calendar.BackgroundLoads;
import com.lenovo.android.calendar.EventController;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.day.DayEventRow;
import com.lenovo.android.calendar.event.EditEventActivity;

import host.HostStandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MainScreenTest {
	private Activity activity;
	private final Time today = new Time();

	@Before
	public void launch() throws Exception {
		HostStandIns.register();
		// The host's clock shows the real time, as a device's would.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		today.setToNow();
		Context context = RuntimeEnvironment.getApplication();
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
		activity = BackgroundLoads.watch(Robolectric.buildActivity(type, launcher).setup().get());
		settle();
	}

	@After
	public void endBackgroundLoads() throws Exception {
		BackgroundLoads.endAll();
	}

	private void settle() throws InterruptedException {
		await(() -> false, 10);
	}

	/** Runs the main looper while the loaders' background threads work, until done holds. */
	private static void await(BooleanSupplier done, int rounds) throws InterruptedException {
		for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private void assertRows(String... titles) throws InterruptedException {
		await(() -> dayRows().equals(Arrays.asList(titles)), 250);
		assertEquals(Arrays.asList(titles), dayRows());
	}

	private DirectionalViewPager pager() {
		return (DirectionalViewPager) activity.findViewById(R.id.main_month);
	}

	private MonthView currentMonth() {
		return ((MonthPagerAdapter) pager().getAdapter()).currentMonthView;
	}

	private List<String> dayRows() {
		ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof DayEventRow) {
				titles.add(((DayEventRow) item).title);
			}
		}
		return titles;
	}

	private static int julianDay(Time time) {
		return Time.getJulianDay(time.toMillis(true), time.gmtoff);
	}

	private static String monthTitle(Context context, Time time) {
		return DateUtils.formatDateTime(context, time.toMillis(true),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
	}

	/** A reminder (type 1) in the app's provider at 09:00 of the given day. */
	private void addReminder(int julianDay, String title) {
		Time time = new Time();
		time.setJulianDay(julianDay);
		time.hour = 9;
		ContentValues reminder = new ContentValues();
		reminder.put("Title", title);
		reminder.put("StartDate", time.normalize(true));
		reminder.put("type", 1);
		activity.getContentResolver().insert(CalendarContract2.EventUris.APP_EVENT_REMINDER, reminder);
	}

	private void tap(WeekView view, int julianDay) throws InterruptedException {
		int i = julianDay - view.getFirstJulianDay();
		float x = (view.dayLefts[i] + view.dayRights[i]) / 2f;
		float y = (view.dayTops[i] + view.dayBottoms[i]) / 2f;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}

	@Test
	public void startShowsCurrentMonthWithTodaySelected() {
		assertEquals(monthTitle(activity, today), activity.getTitle().toString());
		MonthView month = currentMonth();
		assertEquals(julianDay(today), month.getSelectedJulianDay());
		assertTrue(month.focusDays[julianDay(today) - month.getFirstJulianDay()]);
	}

	@Test
	public void tappingADayShowsThatDaysRows() throws Exception {
		// An event in the system calendar on one day, a reminder in the app's provider on another.
		MonthView month = currentMonth();
		int eventDay = month.getFirstJulianDay() + 8;
		int reminderDay = month.getFirstJulianDay() + 10;
		ContentResolver resolver = activity.getContentResolver();
		Uri calendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter("account_name", "me").appendQueryParameter("account_type", "LOCAL").build();
		ContentValues calendar = new ContentValues();
		calendar.put("name", "me");
		long calendarId = ContentUris.parseId(resolver.insert(calendars, calendar));
		Time time = new Time();
		time.setJulianDay(eventDay);
		time.hour = 10;
		ContentValues event = new ContentValues();
		event.put("calendar_id", calendarId);
		event.put("title", "Dentist");
		event.put("dtstart", time.normalize(true));
		event.put("duration", "PT1H");
		event.put("eventTimezone", time.timezone);
		resolver.insert(CalendarContract.Events.CONTENT_URI, event);
		addReminder(reminderDay, "Pay rent");
		settle();

		tap(month, eventDay);
		assertRows("Dentist");
		tap(month, reminderDay);
		assertRows("Pay rent");
		tap(month, reminderDay + 1);
		assertRows();
		// Both days carry a mark in the month grid.
		await(() -> month.eventDays != null && month.eventDays[8] == 6 && month.eventDays[10] == 6, 250);
		assertEquals(6, month.eventDays[8]);
		assertEquals(6, month.eventDays[10]);
		assertEquals(-1, month.eventDays[11]);
	}

	@Test
	public void theDayListKeepsThePickedDayWhenTheScreenIsRecreated() throws Exception {
		ActivityController<?> controller = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup();
		activity = BackgroundLoads.watch(controller.get());
		settle();
		MonthView month = currentMonth();
		int day = julianDay(today) + 1;
		addReminder(day, "Pay rent");
		tap(month, day);
		assertRows("Pay rent");

		activity = BackgroundLoads.watch(controller.recreate().get());
		assertRows("Pay rent");
	}

	@Test
	public void swipingTheMonthPagerMovesToTheNextMonth() {
		DirectionalViewPager pager = pager();
		int page = pager.getCurrentItem();
		float y = pager.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() - 20, y, 0));
		for (int i = 1; i <= 5; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
					pager.getWidth() - 20 - i * pager.getWidth() / 6f, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 40, y, 0));
		// The frames the window draws scroll the pager to the page.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			pager.computeScroll();
		}

		assertEquals(page + 1, pager.getCurrentItem());
		Time next = new Time(today);
		next.monthDay = 1;
		next.month++;
		next.normalize(true);
		assertEquals(monthTitle(activity, next), activity.getTitle().toString());
		MonthView month = currentMonth();
		Time selected = new Time();
		selected.setJulianDay(month.getSelectedJulianDay());
		assertEquals(next.month, selected.month);
	}

	@Test
	@Config(qualifiers = "zh-rCN-w360dp-h640dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void holidayMarksShowFromTheAssets() {
		Time day = new Time();
		day.set(1, 9, 2014);
		day.normalize(true);
		EventController.getInstance(activity).sendEvent(null, 32L, day, null, day, -1L, 0L, null, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		MonthView month = currentMonth();
		Bitmap bitmap = Bitmap.createBitmap(month.getWidth(), month.getHeight(), Bitmap.Config.ARGB_8888);
		month.draw(new Canvas(bitmap));
		// National Day, 1 October 2014, is a holiday; Saturday 11 October a working day.
		assertEquals(0xFFE53935, markerColor(month, bitmap, julianDay(day)));
		assertEquals(0xFF43A047, markerColor(month, bitmap, julianDay(day) + 10));
		assertEquals(0, markerColor(month, bitmap, julianDay(day) + 19));
	}

	@Test
	public void eventMadeFromTheMenuShowsInTheDayListAndOpensAgain() throws Exception {
		shadowOf(activity).clickMenuItem(R.id.action_new_event);
		EditEventActivity editor = Robolectric.buildActivity(EditEventActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		((EditText) editor.findViewById(R.id.title)).setText("Lunch");
		shadowOf(editor).clickMenuItem(R.id.action_done);
		settle();

		// A new event starts at the next full hour.
		Time start = new Time();
		start.setToNow();
		start.minute = 0;
		start.hour++;
		start.normalize(true);
		tap(currentMonth(), julianDay(start));
		assertEquals(Arrays.asList("Lunch"), dayRows());

		ListView list = (ListView) activity.findViewById(android.R.id.list);
		int position = list.getHeaderViewsCount();
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		EditEventActivity viewer = Robolectric.buildActivity(EditEventActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("Lunch", ((EditText) viewer.findViewById(R.id.title)).getText().toString());
	}

	private static int markerColor(MonthView month, Bitmap bitmap, int julianDay) {
		int i = julianDay - month.getFirstJulianDay();
		return bitmap.getPixel((int) month.dayRights[i] - 5, (int) month.dayTops[i] + 6);
	}

	@Test
	public void draggingTheDayListUpCollapsesTheMonthToItsWeek() throws Exception {
		SlidingPaneLayout sliding = (SlidingPaneLayout) activity.findViewById(R.id.sliding_layout);
		WeekView week = (WeekView) activity.findViewById(R.id.main_week);
		View panel = sliding.getChildAt(1);
		float x = sliding.getWidth() / 2f;
		float y = panel.getTop() + 20;
		long t = SystemClock.uptimeMillis();
		sliding.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 5; i++) {
			sliding.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 50, 0));
		}
		sliding.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y - 250, 0));
		settle();

		assertEquals(View.VISIBLE, week.getVisibility());
		assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.weekview_offset), panel.getTop());
		assertEquals(0f, pager().getAlpha(), 0f);
		tap(week, julianDay(today) + (julianDay(today) == week.getFirstJulianDay() ? 1 : -1));
		assertEquals(week.getSelectedJulianDay(), currentMonth().getSelectedJulianDay());
	}
}
