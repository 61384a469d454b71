package com.lenovo.android.calendar.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Time;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.WeatherHelper;
import com.lenovo.android.calendar.weather.ui.AddCityListActivity;
import com.lenovo.android.calendar.weather.ui.CityListActivity;
import com.lenovo.android.calendar.weather.ui.ScrollLayout;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeatherApi;
import com.lenovo.weather.data.AddedCity;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class WeatherScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();
	private File data;
	private WeatherServer server;

	@Before
	public void startServer() throws Exception {
		data = tmp.newFile("weather.json");
		Files.copy(Paths.get("stubs/weather-server.json"), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		server = WeatherServer.start(data);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; worker threads post to it. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** Adds the city and stores what the server has for it, as the weather app would. */
	private void addAndSync(String id, String name) {
		CityApi.addNormalCity(context, id, name, null, 8);
		WeatherApi.fillForcastData(context, id, WeatherApi.syncForcastByWeb(context, id));
		WeatherApi.fillCurrentConditionsData(context, id, WeatherApi.syncCurrentConditionsByWeb(context, id));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void setTodayMax(String cityName, int max) throws Exception {
		JSONObject o = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		for (int i = 0; i < o.getJSONArray("cities").length(); i++) {
			JSONObject c = o.getJSONArray("cities").getJSONObject(i);
			if (c.getString("name").equals(cityName)) {
				c.getJSONArray("days").getJSONObject(0).put("maxTemperature", max);
			}
		}
		Files.write(data.toPath(), o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 100, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 2000, 0));
	}

	@Test
	public void detailShowsEachStoredCityAndFollowsTheTemperatureUnit() throws Exception {
		addAndSync("101010100", "Beijing");
		addAndSync("101020100", "Shanghai");
		final Activity activity = Robolectric.buildActivity(WeatherDetailActivity.class).setup().get();
		final ScrollLayout pages = (ScrollLayout) activity.findViewById(R.id.scrollLayout);
		assertEquals(2, pages.getChildCount());
		waitFor(() -> text(pages.getChildAt(1), R.id.day0temp).length() > 0);
		assertEquals("Beijing", text(pages.getChildAt(0), R.id.mainCityNameText));
		assertEquals("24\u2103/11\u2103", text(pages.getChildAt(0), R.id.day0temp));
		assertEquals("19", text(pages.getChildAt(0), R.id.mainTempTodayText));
		assertEquals("Shanghai", text(pages.getChildAt(1), R.id.mainCityNameText));
		assertEquals("20\u2103/16\u2103", text(pages.getChildAt(1), R.id.day0temp));
		assertEquals("Rain to Showers 20\u2103 / 16\u2103", text(pages.getChildAt(1), R.id.mainStatusText));
		assertEquals(4, ((android.view.ViewGroup) pages.getChildAt(1).findViewById(R.id.rl_zs)).getChildCount());

		WeatherConfig.setTemperatureUnit(context, 1);
		waitFor(() -> text(pages.getChildAt(0), R.id.day0temp).equals("75\u2109/52\u2109"));
		assertEquals("65", text(pages.getChildAt(0), R.id.mainTempTodayText));
	}

	@Test
	public void cityListTapOpensThatCitysPage() throws Exception {
		addAndSync("101010100", "Beijing");
		addAndSync("101020100", "Shanghai");
		CityListActivity list = Robolectric.buildActivity(CityListActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lvCity);
		lv.performItemClick(null, 1, 1);
		Intent started = shadowOf(list).getNextStartedActivity();
		Activity detail = Robolectric.buildActivity(WeatherDetailActivity.class, started).setup().get();
		View pages = detail.findViewById(R.id.scrollLayout);
		assertTrue(pages.getWidth() > 0);
		assertEquals(pages.getWidth(), pages.getScrollX());
	}

	@Test
	public void pullToRefreshStoresTheServersNewForecastAndReportsFailure() throws Exception {
		addAndSync("101010100", "Beijing");
		ActivityController<WeatherDetailActivity> controller = Robolectric.buildActivity(WeatherDetailActivity.class).setup();
		final ScrollLayout pages = (ScrollLayout) controller.get().findViewById(R.id.scrollLayout);
		final View page = pages.getChildAt(0);
		waitFor(() -> text(page, R.id.day0temp).equals("24\u2103/11\u2103"));

		setTodayMax("Beijing", 31);
		pull(page);
		waitFor(() -> "Beijing: refreshed".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> text(page, R.id.day0temp).equals("31\u2103/11\u2103"));
		assertEquals(31, WeatherApi.getForcasts(context, "101010100").get(0).getmMaxTemperature());

		server.stop();
		pull(page);
		waitFor(() -> "Beijing: refresh failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(31, WeatherApi.getForcasts(context, "101010100").get(0).getmMaxTemperature());
		server = WeatherServer.start(data);
	}

	/** Opens the add screen from the city list and hands its result back. */
	private AddCityListActivity openAdd(CityListActivity list) {
		list.findViewById(R.id.vAddCity).performClick();
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(AddCityListActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(AddCityListActivity.class, started).setup().get();
	}

	private static void returnResult(CityListActivity list, Activity add) {
		assertTrue(add.isFinishing());
		list.onActivityResult(0, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	private static String row(ListView lv, int i) {
		return text(lv.getAdapter().getView(i, null, lv), R.id.text);
	}

	@Test
	public void addFromTableAndHotCitiesThenDeleteTheDefault() throws Exception {
		CityListActivity list = Robolectric.buildActivity(CityListActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lvCity);
		assertEquals(0, lv.getAdapter().getCount());

		AddCityListActivity add = openAdd(list);
		((TextView) add.findViewById(R.id.etCityInput)).setText("xi'an");
		ListView found = (ListView) add.findViewById(R.id.lvSearchCity);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		returnResult(list, add);
		assertEquals("Xi'an (default)", row(lv, 0));

		add = openAdd(list);
		android.widget.GridView hot = (android.widget.GridView) add.findViewById(R.id.gvHotCity);
		hot.performItemClick(null, 1, 1);
		returnResult(list, add);
		assertEquals("Shanghai", row(lv, 1));

		// A city already added is refused.
		add = openAdd(list);
		hot = (android.widget.GridView) add.findViewById(R.id.gvHotCity);
		hot.performItemClick(null, 1, 1);
		assertEquals("City already added", ShadowToast.getTextOfLatestToast());
		assertTrue(!add.isFinishing());

		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(1, dialog.getListView().getCount());
		shadowOf(dialog).clickOnItem(0);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Shanghai (default)", row(lv, 0));
	}

	@Test
	public void setDefaultMovesTheDefaultMark() throws Exception {
		CityApi.addNormalCity(context, "101010100", "Beijing", null, 8);
		CityApi.addNormalCity(context, "101020100", "Shanghai", null, 8);
		CityListActivity list = Robolectric.buildActivity(CityListActivity.class).setup().get();
		ListView lv = (ListView) list.findViewById(R.id.lvCity);
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		assertEquals("Beijing", row(lv, 0));
		assertEquals("Shanghai (default)", row(lv, 1));
		assertEquals("Shanghai", CityApi.getDefCity(context).getmCityName());
	}

	@Test
	public void onlineSearchAndLocateAskTheServer() throws Exception {
		context.getSharedPreferences(WeatherConfig.PREFS, 0).edit().putInt("weather_source_type", 1).commit();
		CityListActivity list = Robolectric.buildActivity(CityListActivity.class).setup().get();
		final AddCityListActivity add = openAdd(list);
		((TextView) add.findViewById(R.id.etCityInput)).setText("united kingdom");
		add.findViewById(R.id.btSearch).performClick();
		final ListView found = (ListView) add.findViewById(R.id.lvSearchCity);
		waitFor(() -> found.getAdapter() != null);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		returnResult(list, add);
		assertEquals("London (default)", row((ListView) list.findViewById(R.id.lvCity), 0));

		final AddCityListActivity locate = openAdd(list);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locate.findViewById(R.id.btLocationCity).performClick();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.2);
		fix.setLongitude(121.5);
		shadowOf(lm).simulateLocation(fix);
		waitFor(() -> !(ShadowAlertDialog.getLatestDialog() instanceof android.app.ProgressDialog));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		returnResult(list, locate);
		AddedCity located = CityApi.getLocationCity(context);
		assertEquals("Shanghai", located.getmCityName());
		assertEquals("Shanghai (located)", row((ListView) list.findViewById(R.id.lvCity), 1));
	}

	@Test
	public void weatherHelperReadsTheSameWeatherThroughTheWeatherAppsProviders() throws Exception {
		HostStandIns.register();
		addAndSync("101010100", "Beijing");
		addAndSync("101020100", "Shanghai");
		List<WeatherHelper.WeatherInfo> list = WeatherHelper.getWeatherListByCity(context, "Shanghai");
		assertEquals(5, list.size());
		assertEquals(WeatherApi.getForcasts(context, "101020100").get(2).getmEpochDate(), list.get(2).epochDate);
		assertEquals(25, list.get(2).maxTemperature);

		long today = WeatherApi.getForcasts(context, "101010100").get(0).getmEpochDate();
		Time t = new Time();
		t.set(today * 1000);
		WeatherHelper.WeatherInfo info = WeatherHelper.getLocalWeatherInfo(context, Time.getJulianDay(today * 1000, t.gmtoff));
		assertNotNull(info);
		assertEquals("Beijing", info.cityName);
		assertEquals(24, info.maxTemperature);
		assertNull(WeatherHelper.getLocalWeatherInfo(context, Time.getJulianDay(today * 1000, t.gmtoff) + 30));
	}
}
