/*
 * Drives a home-screen widget showing the clock, the date (with a lunar date in the zh_CN locale),
 * today's weather for the default city and a tip line. onReceive sends each broadcast either to
 * updateAllWidgets, a full rebuild that also tints the background and asks WidgetMultiTaskService
 * for tips, or to partiallyUpdateWidgets, which only rewrites time, date and weather. Each pass
 * builds a new RemoteViews per widget id from widget_timeweather_layout and pushes it through
 * AppWidgetManager. Tip text arrives separately with the APPWIDGET_LIST_UPDATE broadcast and is
 * merged in by a partial update.
 */
package com.lenovo.android.calendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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

import com.lenovo.common.CmccCountdown;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.LunarDate;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.android.calendar.extensions.WeatherHelper;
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

public class CalendarTimeWeatherWidget extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A null action safely falls through to super, because each branch calls equals on a
		// constant or a returned action string rather than on action.
		final String action = intent.getAction();
		Log.i("CalendarTimeWeatherWidget", "onReceive function runs,action = " + action);
		if("com.lenovo.android.calendar.APPWIDGET_LIST_UPDATE".equals(action)) {
			updateTipText(context,intent);
		}else if("com.lenovo.android.calendar.widget.ACTION_DB_CHANGE".equals(action)) {
			queryTips(context);
		}else if("com.lenovo.android.calendar.widget.ACTION_TIME_SPLASH".equals(action)||"com.lenovo.android.calendar.widget.ACTION_CITY_CHANGE".equals(action)) {
			partiallyUpdateWidgets(context);		
		}else if(Intent.ACTION_TIME_CHANGED.equals(action)||Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
			// Time and timezone changes rebuild only when WidgetIntents reports the widget
			// enabled, whereas the date broadcasts below rebuild unconditionally.
			if(WidgetIntents.isWidgetEnabled(context,"com.lenovo.android.calendar.widget.CalendarTimeWeatherWidget"))
			updateAllWidgets(context);
		}else if("com.lenovo.android.calendar.widget.ACTION_DATE_SPLASH".equals(action)|| WidgetIntents.getDateChangeAction().equals(action)){
            updateAllWidgets(context);
        }else if(Intent.ACTION_USER_PRESENT.equals(action)){
			// On unlock, time, date and weather are refreshed in place, and WidgetMultiTaskService
			// is started with no action set.
			if(WidgetIntents.isWidgetEnabled(context,"com.lenovo.android.calendar.widget.CalendarTimeWeatherWidget")){
                partiallyUpdateWidgets(context);
				Intent queryIntent = new Intent(context,WidgetMultiTaskService.class);
				context.startService(queryIntent);
			}
		}else {
			// Standard widget broadcasts such as update, delete and disable reach onUpdate,
			// onDeleted and onDisabled through super.
			super.onReceive(context, intent);
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids passed in are ignored; updateAllWidgets looks up every instance of this provider
        // itself.
        updateAllWidgets(context);
        AnalyticsTracker.getInstance().trackEvent("Widget", "CalendarTimeWeatherWidget: add_widget_to_desktop", null, -1);	
	}
	
	public void updateAllWidgets(Context context) {
		 // Get the widget theme
        int sharedThemeResId = ThemeStyle.getThemeId(context, "headerTheme", WidgetDefaults.ALTERNATE_THEME);
        // The themed context is used for every step in the loop, so resources and the am/pm text
        // appearance resolve against the theme that ThemeStyle returns for headerTheme.
        Context themedContext = new ContextThemeWrapper(context, sharedThemeResId);
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(themedContext);        
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(WidgetIntents.buildComponentName("com.lenovo.android.calendar","com.lenovo.android.calendar.widget.CalendarTimeWeatherWidget"));
        for(int appWidgetId : appWidgetIds) {
        	// A full update replaces the widget's whole view set, so any view not filled here
        	// shows its layout default; the tip is not set and stays at that default until the
        	// next APPWIDGET_LIST_UPDATE.
        	RemoteViews rv = new RemoteViews(themedContext.getPackageName(), R.layout.widget_timeweather_layout);        	
        	applyBackgroundColor(themedContext, rv);
        	applyTimeAndDate(themedContext, rv);
        	applyWeatherInfo(themedContext, rv);
			// Called inside the loop, so with three widget instances the tip query service is
			// started three times.
			queryTips(themedContext);
        	appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }

    /**
     * Partial updates merge only the actions set here, so the background tint and tip keep their
     * last values; this path uses the plain context, not the themed one.
     */
    public void partiallyUpdateWidgets(Context context){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(WidgetIntents.buildComponentName("com.lenovo.android.calendar","com.lenovo.android.calendar.widget.CalendarTimeWeatherWidget"));
        for(int appWidgetId : appWidgetIds){
            RemoteViews rv = new RemoteViews(context.getPackageName(),R.layout.widget_timeweather_layout);
            applyTimeAndDate(context,rv);
            applyWeatherInfo(context,rv);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId,rv);
        }
    }
	
	private void applyBackgroundColor(Context context,RemoteViews rv) {
		// With no saved colour the default Integer.MIN_VALUE (0x80000000) gives red, green and
		// blue 0 and alpha 128, a half-transparent black.
		int color = PreferenceManager.getDefaultSharedPreferences(context).getInt("backgroundColor_2", Integer.MIN_VALUE);
		// The tint is applied fully opaque and the saved alpha is applied separately, so the two
		// never compound.
		int opaqueColor = Color.rgb(Color.red(color), Color.green(color), Color.blue(color));
		WidgetViewUtils.setColorFilter(rv, R.id.widget_42_image, opaqueColor);
		
		int alpha = Color.alpha(color);
		WidgetViewUtils.setAlpha(rv, R.id.widget_42_image, alpha);
	}
	
	private void applyWeatherInfo(Context context,RemoteViews rv) {
        Time tempTime = new Time();
        tempTime.setToNow();
	    // Today's Julian day in local time, used to find which forecast entry covers today.
	    final int today = Time.getJulianDay(tempTime.toMillis(true),tempTime.gmtoff);
		
		AddedCity def = CityApi.getDefCity(context);
		// With no default city every weather field shows "--" and the icon for id -1.
		if(def == null){
			rv.setViewVisibility(R.id.weather, View.VISIBLE);
			rv.setTextViewText(R.id.city, "--");
	    	rv.setTextViewText(R.id.disc, "--");
			int resId = WeatherHelper.getWeatherIconRes(-1, false);
			rv.setImageViewResource(R.id.icon,resId);//icon
			rv.setTextViewText(R.id.current_temp, "--");
			rv.setTextViewText(R.id.temperature, "--");
		} else {
			ArrayList<Forcast> cityForcasts = WeatherApi.getForcasts(context, def.getmCityServerId());
			// A null or empty list sets no weather text at all: a full update then shows layout
			// defaults, and a partial update leaves the previous values.
			if(cityForcasts != null && cityForcasts.size() > 0) {
				Forcast first = cityForcasts.get(0);
				long firstDate = first.getmEpochDate();
			    Time t = new Time();
			    t.set(firstDate);
			    // The epoch date is in seconds, hence the ×1000. The list is assumed to hold one
			    // entry per consecutive day: if the first entry is for yesterday, index is 1 and
			    // the second entry is shown.
			    int julianDay = Time.getJulianDay(firstDate * 1000,t.gmtoff);
			    int index = today - julianDay;
				// When today falls before the first entry or after the last, the whole weather
				// block is hidden rather than showing another day.
				if(index < 0 || index >= cityForcasts.size()){
					rv.setViewVisibility(R.id.weather, View.GONE);
				} else {
			        String celsiusSymbol = WeatherConfig.getTemperatureUnitString(context);
					Forcast forcast = cityForcasts.get(index);
					String city_desc = forcast.getmWeatherDay();
					String city_desc_night = forcast.getmWeatherNight();
					// Day and night descriptions that differ are joined by the city_disc_to
					// string; equal ones, including both null, show once.
					if(!TextUtils.equals(city_desc, city_desc_night)){
			            city_desc = city_desc + context.getString(R.string.city_disc_to) + city_desc_night;
					}
					rv.setViewVisibility(R.id.weather, View.VISIBLE);
					rv.setTextViewText(R.id.city, def.getmCityName());
					rv.setTextViewText(R.id.disc, city_desc);
			        int mWeatherIcon = WeatherHelper.getWeatherIconRes(forcast.getmWeatherIdDay(),false);
					rv.setImageViewResource(R.id.icon,mWeatherIcon);//icon
					// Current temperature comes from a separate lookup and falls back to "--"
					// while the forecast still shows.
					CurrentConditions currentConditions = WeatherApi.getCurrentConditions(context, def.getmCityServerId());
					if(currentConditions != null){
			            rv.setTextViewText(R.id.current_temp, WeatherConfig.getTemperatureValue(context,currentConditions.getmTemperature()) + celsiusSymbol);
					}else{
						rv.setTextViewText(R.id.current_temp, "--");
					}
					// Produces "max unit / min unit", each converted by WeatherConfig, for example
					// 28 and 19 with unit string U give "28U/19U".
					rv.setTextViewText(R.id.temperature, WeatherConfig.getTemperatureValue(context,forcast.getmMaxTemperature()) + celsiusSymbol + "/" +
			                WeatherConfig.getTemperatureValue(context,forcast.getmMinTemperature()) + celsiusSymbol);
				}
			}
		}
		// The click handler is attached in every branch, including when the block is hidden or
		// showing placeholders.
		rv.setOnClickPendingIntent(R.id.weather, PendingIntent.getActivity(context, 0,WidgetIntents.getWeatherClickIntent(context), 0));
	}
	
	/**
	 * Only asks the service for tips; the text itself is applied later by updateTipText.
	 */
	private void queryTips(Context context) {		
		final Intent tipIntent = new Intent("com.lenovo.android.calendar.widget.ACTION_QUERY_TIP");
		tipIntent.setClass(context, WidgetMultiTaskService.class);
		context.startService(tipIntent);
	}
	
	private void updateTipText(Context context,Intent intent) {
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		// Looks the instances up by this class, unlike the other methods, which build the
		// component name from fixed strings.
		final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,CalendarTimeWeatherWidget.class));
        for(int appWidgetId : appWidgetIds) {
        	RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_timeweather_layout);
			// A missing "tips" extra yields null, which the TextView shows as empty text.
			final String tip = intent.getStringExtra("tips");
			rv.setTextViewText(R.id.tip, tip);
			rv.setOnClickPendingIntent(R.id.tip, WidgetIntents.getTipClickIntent(context));
			appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
        }
	}
	
	private void applyTimeAndDate(Context context, RemoteViews rv) {
		// When the time is hidden the time view is left untouched, but the date below is still
		// written.
		if (!PreferenceUtil.isTimeHidden()) {
			boolean is24HourFormat = is24HourFormat(context);
			boolean showAM = false;
			Calendar mCalendar = Calendar.getInstance();
			// Calendar.AM is 0, so showAM is true before noon.
			showAM = (mCalendar.get(Calendar.AM_PM) == 0);
			final String timeFormat = is24HourFormat ? "kk:mm" : "h:mm";
			CharSequence newTime = DateFormat.format(timeFormat, mCalendar);
			if(is24HourFormat)
				rv.setTextViewText(R.id.time_display, newTime);
			else {
				// For 3:07 PM, newTime is "3:07" and l1 is 4, so the span covers indices 4 to 6 of
				// "3:07PM", styling only the marker with spannable_TextSize.
				final int l1 = newTime.length();
		        final DateFormatSymbols symbols = new DateFormatSymbols();
		        final String[] amPmStrings = symbols.getAmPmStrings();
		        final String amPmString = showAM ? amPmStrings[0] : amPmStrings[1];
		        final Spannable WordtoSpan = new SpannableString(newTime + amPmString);        
		        WordtoSpan.setSpan(new TextAppearanceSpan(context,R.style.spannable_TextSize), l1, l1 + amPmString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        // The spanned text is passed through the setText reflection call so the marker's
		        // style is kept.
		        rv.setCharSequence(R.id.time_display, "setText", WordtoSpan);
			}
		}
		
		// date
		LunarCalendarUtil mLunarUtil = LunarCalendarUtil.getInstance(context);
		Time time = new Time();
		time.set(System.currentTimeMillis());
		StringBuilder sb = new StringBuilder();
		sb.append(DateUtils.formatDateTime(context, System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_MONTH|
                DateUtils.FORMAT_ABBREV_WEEKDAY|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_WEEKDAY));
		// The lunar date and festival are appended only when CmccCountdown is not disabled and the
		// default locale string is exactly "zh_CN".
		if (!CmccCountdown.isCountdownDisabled()&&(Locale.getDefault().toString().equals("zh_CN"))) {
			sb.append(" ");
			// Time.month is zero-based and is passed on unchanged.
			LunarDate lunarDate = mLunarUtil.getLunarDate(time.year, time.month, time.monthDay);
			sb.append(mLunarUtil.formatLunarDate(lunarDate));
			sb.append(mLunarUtil.getLunarFestival(time.year, time.month, time.monthDay));
		}
		rv.setTextViewText(R.id.date, sb.toString());
		// Tapping the time sends the SHOW_ALARMS action through an activity PendingIntent with
		// request code 0.
		rv.setOnClickPendingIntent(R.id.time_display, PendingIntent.getActivity(context,0, new Intent("android.intent.action.SHOW_ALARMS"), 0));
	}
	
	/**
	 * Follows the system 12/24-hour setting for the given context.
	 */
	static final boolean is24HourFormat(Context context) {
        return DateFormat.is24HourFormat(context);
    }
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
        AnalyticsTracker.getInstance().trackEvent("Widget", "CalendarTimeWeatherWidget: delete_widget", null, -1);
	}
	
	@Override
	public void onDisabled(Context context) {
		// The shared service is stopped only when WidgetIntents.shouldStopService allows it, and
		// this happens before super runs.
		if(WidgetIntents.shouldStopService(context)) {
			final Intent stopService = new Intent(context, WidgetMultiTaskService.class);
			context.stopService(stopService);
		}
		super.onDisabled(context);
	}
}
