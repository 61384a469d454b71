package com.lenovo.android.calendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lenovo.android.calendar.BackgroundLoads;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.HolidayManager;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeatherApi;
import com.lenovo.weather.server.WeatherServer;

import host.HostStandIns;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.HostAppWidgetManager.class)
public class WidgetsTest {

	/** The home screen merges a partial update into the widget's views, as the device's host does. */
	@Implements(AppWidgetManager.class)
	public static class HostAppWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
			views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
	private WeatherServer server;
	private ServiceController<WidgetMultiTaskService> service;
	private int startId;

	@Before
	public void setUp() throws Exception {
		HostStandIns.register();
		// The service's loads run at once; their results reach the widgets through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The city lies in this machine's zone, so its forecast days are the widgets' days.
		JSONObject cities = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/weather-server.json")), "UTF-8"));
		cities.getJSONArray("cities").getJSONObject(0).put("timeZone",
				TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000);
		File data = tmp.newFile("weather.json");
		Files.write(data.toPath(), cities.toString().getBytes("UTF-8"));
		server = WeatherServer.start(data);
	}

	@After
	public void endBackgroundLoads() throws Exception {
		BackgroundLoads.endAll();
	}

	@After
	public void tearDown() {
		server.stop();
		if (service != null) {
			service.destroy();
		}
	}

	/** Hands the intents the widgets started to the service, as the system does, and lets it work. */
	private void runService() {
		for (int round = 0; round < 3; round++) {
			Intent intent;
			while ((intent = shadowOf(context).getNextStartedService()) != null) {
				if (service == null) {
					service = Robolectric.buildService(WidgetMultiTaskService.class, intent).create();
				}
				service.get().onStartCommand(intent, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** An hour-long event in a local calendar of the system calendar. */
	private long insertEvent(String title, long start) {
		ContentResolver resolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Calendars.ACCOUNT_NAME, "me");
		values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		Uri calendar = resolver.insert(CalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(), values);
		values.clear();
		values.put(CalendarContract.Events.CALENDAR_ID, ContentUris.parseId(calendar));
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.DTSTART, start);
		values.put(CalendarContract.Events.DURATION, "PT1H");
		values.put(CalendarContract.Events.EVENT_TIMEZONE, Time.getCurrentTimezone());
		return ContentUris.parseId(resolver.insert(CalendarContract.Events.CONTENT_URI, values));
	}

	private static long todayAt(int hour) {
		Time time = new Time();
		time.setToNow();
		time.hour = hour;
		time.minute = 0;
		time.second = 0;
		return time.normalize(true);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void assertHeader(View view) {
		String date = DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_MONTH
				| DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
		assertEquals(date, text(view, R.id.date));
		assertEquals("Beijing", text(view, R.id.city));
		assertEquals("Sunny to Cloudy", text(view, R.id.disc));
		assertEquals("24\u2103/11\u2103", text(view, R.id.temperature));
		assertEquals("19\u2103", text(view, R.id.current_temp));
	}

	@Test
	public void eachWidgetShowsTodayAndTheDefaultCitysWeather() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		CityApi.addNormalCity(context, "101010100", "Beijing", null, 8);
		WeatherApi.fillForcastData(context, "101010100", WeatherApi.syncForcastByWeb(context, "101010100"));
		WeatherApi.fillCurrentConditionsData(context, "101010100",
				WeatherApi.syncCurrentConditionsByWeb(context, "101010100"));
		insertEvent("Dentist", todayAt(23));

		int time = widgets.createWidget(CalendarTimeWeatherWidget.class, R.layout.widget_timeweather_layout);
		int todo = widgets.createWidget(CalendarTodoWeatherWidget.class, R.layout.widget_todoweather_layout);
		int month = widgets.createWidget(MonthAndWeatherWidget.class, R.layout.widget_month_weather_time_layout);
		runService();

		assertHeader(widgets.getViewFor(time));
		assertHeader(widgets.getViewFor(todo));
		assertHeader(widgets.getViewFor(month));
		// The tip line tells today's first event.
		assertTrue(text(widgets.getViewFor(time), R.id.tip).endsWith(" Dentist"));
		// The weather opens the weather screen.
		widgets.getViewFor(time).findViewById(R.id.weather).performClick();
		assertEquals("com.lenovo.android.calendar.weather.WeatherDetailActivity",
				shadowOf(context).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void todoListShowsEventsUnderTheirDaysAndSkipsEmptyDays() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		insertEvent("Dentist", todayAt(23));
		insertEvent("Haircut", todayAt(23) + 2 * DateUtils.DAY_IN_MILLIS);
		int todo = widgets.createWidget(CalendarTodoWeatherWidget.class, R.layout.widget_todoweather_layout);
		runService();

		Intent adapter = new Intent(context, WidgetRemoteService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, todo);
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetRemoteService.class).create().get()
				.onGetViewFactory(adapter);
		rows.onDataSetChanged();
		ViewGroup parent = (ViewGroup) widgets.getViewFor(todo);
		String[] titles = new String[rows.getCount()];
		for (int i = 0; i < titles.length; i++) {
			View row = rows.getViewAt(i).apply(context, parent);
			titles[i] = text(row, row.findViewById(R.id.title) != null ? R.id.title : R.id.day_header_title);
		}
		Time later = new Time();
		later.set(todayAt(23) + 2 * DateUtils.DAY_IN_MILLIS);
		String laterDay = DateUtils.formatDateTime(context, later.toMillis(true), DateUtils.FORMAT_SHOW_WEEKDAY
				| DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
				| DateUtils.FORMAT_ABBREV_MONTH);
		assertEquals(Arrays.asList("Today", "Dentist", laterDay, "Haircut"), Arrays.asList(titles));
		// An event in the home time zone shows its time without a zone.
		String when = text(rows.getViewAt(1).apply(context, parent), R.id.when);
		assertFalse(when, when.contains("("));
	}

	/** The parts of the grid cell that shows the given day of the month. */
	private static ViewGroup cell(View widget, int day) {
		ViewGroup rows = (ViewGroup) widget.findViewById(R.id.calendar);
		for (int r = 0; r < rows.getChildCount(); r++) {
			ViewGroup week = (ViewGroup) rows.getChildAt(r);
			for (int c = 0; c < week.getChildCount(); c++) {
				ViewGroup cell = (ViewGroup) week.getChildAt(c);
				if (((TextView) part(cell, 0)).getText().toString().equals(String.valueOf(day))) {
					return cell;
				}
			}
		}
		throw new AssertionError("no cell for " + day);
	}

	/** 0 day number, 1 lunar text, 2 event mark, 3 holiday mark. */
	private static View part(ViewGroup cell, int i) {
		return i == 3 ? cell.getChildAt(1) : ((ViewGroup) cell.getChildAt(0)).getChildAt(i);
	}

	/** The colour of a cell's holiday mark, 0 without one. */
	private static int holidayMark(ViewGroup cell) {
		BitmapDrawable mark = (BitmapDrawable) ((ImageView) part(cell, 3)).getDrawable();
		return mark == null ? 0 : mark.getBitmap().getPixel(5, 5);
	}

	private int markerColor(int drawable) {
		return BitmapFactory.decodeResource(context.getResources(), drawable).getPixel(5, 5);
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void monthWidgetMarksEventsAndHolidaysAndOpensTheTappedDay() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// This year's holidays as the app keeps them on the storage: today a holiday, tomorrow a
		// working day.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Time today = new Time();
		today.setToNow();
		int julianDay = Time.getJulianDay(today.toMillis(true), today.gmtoff);
		File holidays = new File(Environment.getExternalStorageDirectory(), "AcmePlanner/Holiday/" + today.year);
		holidays.getParentFile().mkdirs();
		Files.write(holidays.toPath(), ("{\"data\":[{\"t\":" + julianDay + ",\"h\":1},{\"t\":" + (julianDay + 1)
				+ ",\"h\":2}]}").getBytes("UTF-8"));
		PreferenceUtil.getSharedPreferences(context).edit().putBoolean("preferences_update_data", false).commit();
		HolidayManager.getInstance(context).loadHolidays();
		insertEvent("Dentist", todayAt(12));

		int month = widgets.createWidget(MonthAndWeatherWidget.class, R.layout.widget_month_weather_time_layout);
		runService();

		View widget = widgets.getViewFor(month);
		Time day = new Time(today);
		ViewGroup first = cell(widget, day.monthDay);
		assertEquals(View.VISIBLE, part(first, 2).getVisibility());
		assertEquals(markerColor(R.drawable.marker_holiday), holidayMark(first));
		assertTrue(((TextView) part(first, 1)).getText().length() > 0);
		day.setJulianDay(julianDay + 1);
		assertEquals(View.GONE, part(cell(widget, day.monthDay), 2).getVisibility());
		assertEquals(markerColor(R.drawable.marker_workday), holidayMark(cell(widget, day.monthDay)));
		day.setJulianDay(julianDay + 2);
		assertEquals(0, holidayMark(cell(widget, day.monthDay)));

		part(first, 0).performClick();
		Intent open = shadowOf(context).getNextStartedActivity();
		assertEquals("com.lenovo.android.calendar.AllInOneActivity", open.getComponent().getClassName());
		Time tapped = new Time();
		tapped.set(open.getLongExtra("beginTime", 0));
		assertEquals(today.monthDay, tapped.monthDay);
	}

	@Test
	public void configurationSavesTheChosenBackgroundAndReturnsTheWidgetId() throws Exception {
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		int id = widgets.createWidget(CalendarTimeWeatherWidget.class, R.layout.widget_timeweather_layout);
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(context, CalendarTimeWeatherWidget.class);
		widgets.putWidgetInfo(id, info);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(context, WidgetConfigurationActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		ActionBarActivity activity = Robolectric.buildActivity(WidgetConfigurationActivity.class, configure).setup().get();

		// The custom tab, tapped again, opens the colour screen; it returns white at opacity 200.
		activity.getSupportActionBar().getTabAt(3).select();
		activity.getSupportActionBar().getTabAt(3).select();
		Intent more = shadowOf(activity).getNextStartedActivityForResult().intent;
		Activity colors = Robolectric.buildActivity(BackgroundTransparencyActivity.class, more).setup().get();
		((RadioGroup) colors.findViewById(R.id.background_colors)).check(R.id.background_white);
		((SeekBar) colors.findViewById(R.id.background_alpha)).setProgress(200);
		colors.findViewById(R.id.background_done).performClick();
		assertTrue(colors.isFinishing());
		shadowOf(activity).receiveResult(more, shadowOf(colors).getResultCode(), null);

		activity.findViewById(R.id.widget_click_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		int white = context.getResources().getColor(R.color.background_color_light);
		assertEquals((200 << 24) | (white & 0xffffff),
				PreferenceManager.getDefaultSharedPreferences(context).getInt("backgroundColor_2", 0));
		// The widget redraws on that background.
		ImageView background = (ImageView) widgets.getViewFor(id).findViewById(R.id.widget_42_image);
		assertEquals(white, ((PorterDuffColorFilter) background.getColorFilter()).getColor());
		assertEquals(200, background.getImageAlpha());
	}
}
