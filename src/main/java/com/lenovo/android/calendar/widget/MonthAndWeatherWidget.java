/*
 * Drives a home-screen widget that shows a clock, today's date, today's weather and a two-week
 * calendar grid in one layout. onReceive routes each broadcast by its action. Full refreshes
 * rebuild the background, clock and weather, then start WidgetMultiTaskService. Time and city
 * changes only rebind the clock and weather. Database, date and preference changes only start the
 * query service. ACTION_LOAD_COMPLETE carries an event-mark array that updateMonthView draws into
 * the grid. The grid and the clock and weather area are written by separate partial updates to the
 * same layout.
 */
package com.lenovo.android.calendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.RemoteViews;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.HolidayManager;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.extensions.WeatherHelper;
import com.lenovo.common.CmccCountdown;
import com.lenovo.util.RemoteViewsUtil;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeatherApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MonthAndWeatherWidget extends AppWidgetProvider {

	/**
	 * Each of these five arrays holds one view id per weekday column, indexed by column position 0
	 * to 6.
	 */
	private int[] headerIds = { R.id.header_text_1, R.id.header_text_2,
			R.id.header_text_3, R.id.header_text_4, R.id.header_text_5,
			R.id.header_text_6, R.id.header_text_7 };

	private int[] iconIds = { R.id.iv_1, R.id.iv_2, R.id.iv_3, R.id.iv_4,
			R.id.iv_5, R.id.iv_6, R.id.iv_7 };

	private int[] holidayIconIds = { R.id.isholiday_1, R.id.isholiday_2,
			R.id.isholiday_3, R.id.isholiday_4, R.id.isholiday_5,
			R.id.isholiday_6, R.id.isholiday_7 };

	private int[] dayNumberIds = { R.id.sonar_text_1, R.id.sonar_text_2,
			R.id.sonar_text_3, R.id.sonar_text_4, R.id.sonar_text_5,
			R.id.sonar_text_6, R.id.sonar_text_7 };

	private int[] lunarTextIds = { R.id.lunar_text_1, R.id.lunar_text_2,
			R.id.lunar_text_3, R.id.lunar_text_4, R.id.lunar_text_5,
			R.id.lunar_text_6, R.id.lunar_text_7 };

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		Log.i("MonthAndWeatherWidget", "onReceive function runs,action = "
				+ action);

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);

		// Lists every placed instance of this provider; an empty result means no widget is on
		// screen.
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(WidgetIntents
				.getComponentName("com.lenovo.android.calendar",
						"com.lenovo.android.calendar.widget.MonthAndWeatherWidget"));

		boolean hasAppWidget = appWidgetIds.length > 0;
		Log.i("MonthAndWeatherWidget", "hasAppWidget: " + hasAppWidget);

		if ("com.lenovo.android.calendar.MonthAndWeatherWidget.ACTION_LOAD_COMPLETE".equals(action)) {
			int[] eventsMark = intent
					.getIntArrayExtra("events");
			if (eventsMark == null) {
				Log.i("MonthAndWeatherWidget",
						"no events return! Just mark as no events!");
				// The all-zero array hides every event icon. It holds 14 entries, two weeks of
				// seven days, so it passes the length check in drawMonthView.
				eventsMark = new int[14];
			} else {
				Log.i("MonthAndWeatherWidget",
						" eventsMark.length" + eventsMark.length);
			}
			updateMonthView(context, appWidgetIds, eventsMark);
		} else if ("com.lenovo.android.calendar.widget.ACTION_DB_CHANGE".equals(action) || 
		        "com.lenovo.android.calendar.widget.ACTION_DATE_SPLASH".equals(action)) {
			startQueryService(context);
		} else if (("com.lenovo.android.calendar.Calendar44Widget.action.PrefChanged")
				.equals(action) && appWidgetIds.length > 0) {
			startQueryService(context);
		} else if ("com.lenovo.android.calendar.widget.ACTION_TIME_SPLASH".equals(action)
				|| ("com.lenovo.android.calendar.widget.ACTION_CITY_CHANGE".equals(action))) {
			partiallyUpdateWidgets(context, appWidgetIds);
		} else if ("com.lenovo.android.calendar.MonthAndWeatherWidget.APPWIDGET_REFREASH_ALL".equals(action)) {
			refreshWidgets(context, appWidgetIds);
		} else if ((Intent.ACTION_TIME_CHANGED.equals(action)
				|| (Intent.ACTION_TIMEZONE_CHANGED.equals(action))) && hasAppWidget) {
			refreshWidgets(context, appWidgetIds);
		} else if (Intent.ACTION_USER_PRESENT.equals(action) && hasAppWidget) {
			partiallyUpdateWidgets(context, appWidgetIds);
			// Starts the service without the query action, unlike startQueryService.
			Intent queryIntent = new Intent(context,
					WidgetMultiTaskService.class);
			context.startService(queryIntent);

		} else {
			// Standard widget broadcasts such as update, delete and disable fall through here, and
			// AppWidgetProvider dispatches them to onUpdate, onDeleted and onDisabled.
			super.onReceive(context, intent);
		}

	}

	@Override
	public void onUpdate(Context baseContext, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		refreshWidgets(baseContext, appWidgetIds);

		AnalyticsTracker
				.getInstance()
				.trackEvent("Widget",
						"MonthAndWeatherWidget: add_widget_to_desktop", null, -1);
	}

	public void refreshWidgets(Context baseContext, int[] appWidgetIds) {
		// Wraps the context in the saved header theme so the resources resolved for the views
		// follow that theme.
		int themeId = ThemeStyle.getThemeId(baseContext,
				"headerTheme", WidgetDefaults.ALTERNATE_THEME);

		Context mContext = new ContextThemeWrapper(baseContext, themeId);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(mContext);
		for (int widgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(mContext.getPackageName(),
					R.layout.widget_month_weather_time_layout);
			applyBackground(mContext, views);
			bindTimeAndDate(mContext, views);
			bindWeather(mContext, views);
			// Runs once per widget id, so N widgets start the query service N times.
			startQueryService(mContext);
			// A full update replaces everything applied before. The grid rows reappear only after
			// drawMonthView runs again.
			appWidgetManager.updateAppWidget(widgetId, views);
		}
	}

	private void updateMonthView(Context context, int[] appWidgetIds,
			int[] eventsMark) {
		Log.i("MonthAndWeatherWidget",
				"---updateMonthView runs, and appWidgetIds.size = "
						+ appWidgetIds.length);

		// Only the date fields matter below. The time fields are cleared, but the year, month and
		// day are left as they are.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);

		// Make a note of the month being displayed
		int year = calendar.get(Calendar.YEAR);
		int today = calendar.get(Calendar.DAY_OF_YEAR);
		int month = calendar.get(Calendar.MONTH);
        LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		SharedPreferences mGeneralSharedPref = PreferenceUtil.getGeneralPreferences(context);
		String weekStartDay = mGeneralSharedPref.getString("preferences_week_start_day", "-1");
		// "-1" means the locale's first day of the week. Any other value is parsed as a Calendar
		// weekday constant (1 = Sunday … 7 = Saturday); a non-numeric value throws
		// NumberFormatException.
		int weekStart = "-1".equals(weekStartDay) ? Calendar.getInstance().getFirstDayOfWeek() : Integer.parseInt(weekStartDay);
		boolean showLunar = mGeneralSharedPref.getBoolean("preferences_show_lunar", true);
		
		for (int id : appWidgetIds) {
			// Every widget gets the same calendar instance and event marks.
			drawMonthView(context, calendar, weekStart, dayOfWeek, year, today, month, lunarUtil, id, eventsMark, showLunar);
		}
	}
	
	private void drawMonthView(Context context, Calendar monthCalendar, int weekStart,
            int dayOfWeek, int year, int today, int thisMonth, LunarCalendarUtil lunarUtil, 
            int appWidgetId, int eventsMark[], boolean showLunar) {
		
	    int todayColor = context.getResources().getColor(R.color.color_widget_44_today);
	    int normalColor= context.getResources().getColor(R.color.color_widget_44_week_title);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_month_weather_time_layout);
		
		long milliTime = monthCalendar.getTimeInMillis();
		Calendar cal = Calendar.getInstance();

		// Start the time at the month calendar time
		cal.setTimeInMillis(milliTime);

		// Clean the view since this method may be called more than
		// once
		rv.removeAllViews(R.id.calendar);

		// Build the week day header. Start with the first day of
		// week
		String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
		// Walks seven consecutive weekday numbers from weekStart and folds each into 1..7. For
		// example, with weekStart = 2 (Monday), day runs 2..8 and maps to 2,3,4,5,6,7,1, so the
		// header reads Monday through Sunday. getShortWeekdays is indexed by these Calendar
		// constants. Saturday and Sunday headers use the "today" colour.
		for (int h = 0, day = weekStart; day < weekStart + 7; day++, h++) {
			int indexOfDate = (day % 7 == 0) ? 7 : (day % 7);
			rv.setTextViewText(headerIds[h], weekdays[indexOfDate]);
			if (indexOfDate == Calendar.SUNDAY || indexOfDate == Calendar.SATURDAY) {
				rv.setTextColor(headerIds[h], todayColor);
			} else {
				rv.setTextColor(headerIds[h], normalColor);
			}
		}

		// Move back to the first day of the week
		dayOfWeek = dayOfWeek < weekStart ? dayOfWeek + 7 : dayOfWeek;
		int offset = dayOfWeek - weekStart;
		cal.add(Calendar.DAY_OF_MONTH, (0 - offset));
		
		// Any array that is not exactly 14 long shows no event icons at all.
		boolean hasMark = (eventsMark != null && eventsMark.length == 14);
		
		// Two rows of seven cells, starting at the week that contains today. Each row is a fresh
		// RemoteViews, so its colours start from the row layout's defaults.
		for (int i = 0; i < 2; i++) {
			RemoteViews rowRv = new RemoteViews(context.getPackageName(),
					R.layout.widget_row_week);
			for (int j = 0; j < 7; j++) {
				// Days outside the displayed month are grayed out
				boolean inDispMonth = (cal.get(Calendar.MONTH) == thisMonth);
				boolean inDispYear = cal.get(Calendar.YEAR) == year;
				// Today is matched by year plus day-of-year, so the same date in another year is
				// not highlighted.
				boolean isToday = inDispYear && inDispMonth && cal.get(Calendar.DAY_OF_YEAR) == today;
                String cellText = Integer.toString(cal.get(Calendar.DATE));
				rowRv.setTextViewText(dayNumberIds[j], cellText);
				if(isToday){
					rowRv.setTextColor(dayNumberIds[j], todayColor);
					rowRv.setTextColor(lunarTextIds[j], todayColor);					
				}
				// Lunar text appears only when the lunar utility exists, the preference is on, the
				// layout type for 3 is not "row", and the language is Chinese. A festival name
				// wins over the lunar day; if several festivals are joined by ';', only the first
				// is shown.
				if(lunarUtil!= null && showLunar && !RemoteViewsUtil.getLayoutType(3).equals("row") && Locale.getDefault().getLanguage ().equals("zh")){//only in chinese  
					String cellSubText;
					cellSubText = lunarUtil.getFestivalText(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
					if(!TextUtils.isEmpty(cellSubText)){
						cellSubText = cellSubText.split(";")[0];
					}else{
						cellSubText = lunarUtil.getLunarText(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
					}
					rowRv.setTextViewText(lunarTextIds[j], cellSubText);
				} else {
				    rowRv.setTextViewText(lunarTextIds[j], "");
				}
				// Greying comes after the today colouring, but the two never clash because today
				// is always in the displayed month.
				if (!inDispMonth) {
					rowRv.setTextColor(
							dayNumberIds[j],
							context.getResources().getColor(
									android.R.color.darker_gray));
					rowRv.setTextColor(
							lunarTextIds[j],
							context.getResources().getColor(
									android.R.color.darker_gray));
				}
				int dispYear = cal.get(Calendar.YEAR);
				// A mark of 1 shows the holiday icon and 2 shows the workday icon; any other value
				// leaves the icon view untouched. The icon is also shown only for Chinese.
				int isHoliday = HolidayManager.getInstance(context).getHolidayMark(
				        dispYear, getJulianDayOf(cal, weekStart));
				
				if(Locale.getDefault().getLanguage ().equals("zh")){
					if (isHoliday == 1) {
						rowRv.setImageViewBitmap(
								holidayIconIds[j],
								BitmapFactory.decodeResource(
										context.getResources(),
										R.drawable.marker_holiday));
					} else if (isHoliday == 2) {
						rowRv.setImageViewBitmap(
								holidayIconIds[j],
								BitmapFactory.decodeResource(
										context.getResources(),
										R.drawable.marker_workday));
					}
				}
				// Set the individual day Intents
				Intent clickIntent = WidgetIntents.createCalendarIntent(
						context, 1L,
						cal.getTimeInMillis(), 0L,
						false);
				PendingIntent launchCalendarPendingIntent = PendingIntent
						.getActivity(context, 0, clickIntent, 0);
				rowRv.setOnClickPendingIntent(dayNumberIds[j],
						launchCalendarPendingIntent);
				rowRv.setOnClickPendingIntent(lunarTextIds[j],
						launchCalendarPendingIntent);

				// The mark index is the cell's position in display order. For example, row 1,
				// column 3 reads eventsMark[10]. Any non-zero value shows the event dot.
				if (hasMark
						&& (eventsMark[i * 7 + j] != 0)) {
					rowRv.setViewVisibility(iconIds[j], View.VISIBLE);
				} else {
					rowRv.setViewVisibility(iconIds[j], View.GONE);
				}

				// Increment the day by one.
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
			rv.addView(R.id.calendar, rowRv);
		}
		// A partial update leaves the clock, weather and background applied by other updates
		// intact.
		appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
	}
	
	/**
	 * Rebinds only the clock, date and weather. The background is not reapplied, and no query is
	 * started.
	 */
	public void partiallyUpdateWidgets(Context context, int[] appWidgetIds) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		for (int widgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_month_weather_time_layout);
			bindTimeAndDate(context, views);
			bindWeather(context, views);
			appWidgetManager.partiallyUpdateAppWidget(widgetId, views);
		}
	}

	private void applyBackground(Context context, RemoteViews views) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// With no saved colour, the default Integer.MIN_VALUE (0x80000000) gives black RGB at
		// alpha 128, a half-transparent black. The RGB part and the alpha are applied separately
		// as a colour filter and an alpha.
		int bgColor = sp.getInt("backgroundColor_3", Integer.MIN_VALUE);
		int imgColor, imgAlpha;
		imgColor = Color.rgb(Color.red(bgColor), Color.green(bgColor),
				Color.blue(bgColor));
		WidgetViewUtils.setColorFilter(views, R.id.background, imgColor);
		imgAlpha = Color.alpha(bgColor);
		WidgetViewUtils.setAlpha(views, R.id.background, imgAlpha);
	}

	private void bindWeather(Context context, RemoteViews views) {
		Time t = new Time();
		t.setToNow();
		// Today's Julian day is used to find today's entry in the forecast list.
		int todayJulianDay = Time.getJulianDay(t.toMillis(true), t.gmtoff);
		AddedCity mAddedCity = CityApi.getDefCity(context);
		// With no default city, every weather field shows "--" and the icon for weather id -1.
		if (mAddedCity == null) {
			views.setViewVisibility(R.id.weather, View.VISIBLE);
			views.setTextViewText(R.id.city, "--");
			views.setTextViewText(R.id.disc, "--");

			int icon_res = WeatherHelper.getWeatherIconRes(-1, false);
			views.setImageViewResource(R.id.icon, icon_res);

			views.setTextViewText(R.id.current_temp, "--");
			views.setTextViewText(R.id.temperature, "--");

		} else {
			ArrayList<Forcast> forcastList = WeatherApi.getForcasts(context,
					mAddedCity.getmCityServerId());
			// A null or empty forecast list leaves the weather views as they are in this
			// RemoteViews.
			if (forcastList != null && forcastList.size() > 0) {
				Forcast firstForcast = forcastList.get(0);
				long firstDate = firstForcast.getmEpochDate();
				Time mTime = new Time();
				mTime.set(firstDate);

				// The epoch date is in seconds, hence the ×1000. indexDay counts days from the
				// first forecast to today; for example, if the first forecast is yesterday,
				// indexDay is 1 and the second entry is used.
				int firstJulianDay = Time.getJulianDay(firstDate * 1000L,
						mTime.gmtoff);
				int indexDay = todayJulianDay - firstJulianDay;

				// When today is not covered by the list, the whole weather block is hidden.
				if (indexDay < 0 || indexDay >= forcastList.size()) {
					views.setViewVisibility(R.id.weather, View.GONE);
				} else {

					String unit = WeatherConfig.getTemperatureUnitString(context);
					Forcast todayForcast = forcastList.get(indexDay);
					String disScription = todayForcast.getmWeatherDay();
					String disScriptionNight = todayForcast.getmWeatherNight();
					// Differing day and night descriptions are joined with the city_disc_to
					// string; identical ones are shown once.
					if (!TextUtils.equals(disScription, disScriptionNight)) {
						disScription = disScription + context.getString(R.string.city_disc_to)
								+ disScriptionNight;
					}
					views.setViewVisibility(R.id.weather, View.VISIBLE);
					views.setTextViewText(R.id.city, mAddedCity.getmCityName());
					views.setTextViewText(R.id.disc, disScription);

					int icon_res = WeatherHelper.getWeatherIconRes(
							todayForcast.getmWeatherIdDay(), false);
					views.setImageViewResource(R.id.icon, icon_res);

					CurrentConditions currentConditions = WeatherApi
							.getCurrentConditions(context,
									mAddedCity.getmCityServerId());
					if (currentConditions != null) {
						views.setTextViewText(R.id.current_temp, ""
								+ WeatherConfig.getTemperatureValue(
										context,
										currentConditions.getmTemperature())
								+ unit);
					} else {
						views.setTextViewText(R.id.current_temp, "--");
					}
					// Shows the day's high and low as "max unit/min unit" in the configured
					// temperature unit.
					views.setTextViewText(
							R.id.temperature,
							WeatherConfig.getTemperatureValue(context,
									todayForcast.getmMaxTemperature())
									+ unit
									+ "/"
									+ WeatherConfig.getTemperatureValue(
											context,
											todayForcast.getmMinTemperature())
									+ unit);
				}
			}
		}
		// The weather tap target is set on every path, including the no-city and hidden cases.
		views.setOnClickPendingIntent(R.id.weather, PendingIntent.getActivity(
				context, 0, WidgetIntents.createWeatherIntent(context), 0));
	}

	private void startQueryService(Context context) {
		Log.i("MonthAndWeatherWidget", "start service");
		Intent queryIntent = new Intent(
				"com.lenovo.android.calendar.action.MONTHWEATHER_QUERY_EVENT");
		// The explicit class routes the intent to the service, while the action tells it which
		// query to run.
		queryIntent.setClass(context, WidgetMultiTaskService.class);
		context.startService(queryIntent);
	}

	private void bindTimeAndDate(Context context, RemoteViews views) {
		// When the lock-screen clock preference is on, the time text is not set at all, but the
		// date line below still is.
		boolean showLockClock = PreferenceUtil.isShowLockClock();
		if(!showLockClock){
			boolean is24Hour = isTwentyFourHour(context);
			final Calendar mCalendar = Calendar.getInstance();
			boolean isMorning = (mCalendar.get(Calendar.AM_PM) == 0); 

			String mFormat = is24Hour ? "kk:mm" : "h:mm";
			CharSequence newTime = DateFormat.format(mFormat, mCalendar);
			if(is24Hour){
				views.setTextViewText(R.id.time_display, newTime);
			}else{
				// In 12-hour mode the AM/PM marker is appended and styled smaller by a span that
				// covers only the marker. For example, "9:05" has length 4, so "PM" is spanned
				// from 4 to 6. AM_PM value 0 means AM.
				int timeLength = newTime.length();

				String[] ampm = new DateFormatSymbols().getAmPmStrings();
				String AM_PM;
				if (isMorning) {
					AM_PM = ampm[0];
				} else {
					AM_PM = ampm[1];
				}
				Spannable WordtoSpan = new SpannableString(newTime + AM_PM);
				WordtoSpan.setSpan(new TextAppearanceSpan(context,
						R.style.spannable_TextSize), timeLength, timeLength
						+ AM_PM.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				// The text is set through setCharSequence so the span is kept.
				views.setCharSequence(R.id.time_display, "setText", WordtoSpan);
			}
		}
		
		LunarCalendarUtil mLunarUtil = LunarCalendarUtil.getInstance(context);
		Time time = new Time();
		time.set(System.currentTimeMillis());
		StringBuilder builder = new StringBuilder();

		builder.append(DateUtils.formatDateTime(context,
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_WEEKDAY
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
						| DateUtils.FORMAT_ABBREV_MONTH));
		// Lunar date and solar term are appended only while the countdown is not over and the
		// locale is exactly zh_CN.
		if (!CmccCountdown.isCountdownOver()
				&& Locale.getDefault().toString().equals("zh_CN")) {
			builder.append(" ");
			LunarDate lunar = mLunarUtil.getLunarDate(time.year, time.month,
					time.monthDay);
			builder.append(mLunarUtil.formatLunarDate(lunar));
			builder.append(mLunarUtil.getSolarTerm(time.year, time.month,
					time.monthDay));
		}
		views.setTextViewText(R.id.date, builder.toString());

		// Tapping the clock launches whatever activity handles the SHOW_ALARMS action.
		PendingIntent nullClockPendingIntent = PendingIntent
				.getActivity(
						context,
						0,
						new Intent("android.intent.action.SHOW_ALARMS"),
						0);
		views.setOnClickPendingIntent(R.id.time_display,
				nullClockPendingIntent);
	}
	
	static boolean isTwentyFourHour(Context context) {
		return DateFormat.is24HourFormat(context);
	}
	
	
	/**
	 * Converts the calendar's instant to a Julian day in the default time zone; the result depends
	 * only on cal.
	 */
	protected int getJulianDayOf(Calendar cal, int weekStart) {

		Time time = new Time();
		time.set(cal.getTimeInMillis());
		int date = Time.getJulianDay(time.toMillis(true), time.gmtoff);
		return date;
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		AnalyticsTracker
				.getInstance()
				.trackEvent("Widget",
						"MonthAndWeatherWidget: delete_widget", null, -1);
	}

	@Override
	public void onDisabled(Context context) {
		// The service is stopped only when WidgetIntents reports that it should be. The last
		// widget of this provider is removed before this runs.
		if (WidgetIntents.shouldStopService(context)) {

			Intent queryIntent = new Intent(context,
					WidgetMultiTaskService.class);
			context.stopService(queryIntent);

		}
		super.onDisabled(context);
	}

}
