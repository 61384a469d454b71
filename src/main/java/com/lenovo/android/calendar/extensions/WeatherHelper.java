/*
 * Reads weather forecasts from content providers through the ContentResolver and copies each
 * matching row into a WeatherInfo holder. Every query uses the shared projection and a language
 * filter fixed to "zh-cn", and each method closes its cursor before returning. One method returns
 * all forecasts for a city in date order, and two return the first forecast inside one local day,
 * either from a default source or for a named city. getWeatherIconRes separately maps a numeric
 * weather id onto one of six large or small drawables.
 */
package com.lenovo.android.calendar.extensions;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.lenovo.android.calendar.R;

import java.util.ArrayList;
import java.util.List;

public class WeatherHelper {
	/**
	 * Columns requested from the providers; the readers below copy only eight of them into
	 * WeatherInfo.
	 */
	public static final String[] WEATHER_PROJECTION = {
		"cityId", "cityName", "language", "epochDate", "windDirectionDay",
        "sunEpochRise", "sunEpochSet", "maxTemperature", "minTemperature", 
        "mobileLink", "weatherDay", "weatherIdDay", "windSpeedDay",
        "weatherNight", "weatherIdNight", "windSpeedNight", "windDirectionNight", 
        "airQualityValue"
	};
	
	/**
	 * Returns null for a null or empty city name, an empty list when the query yields no cursor or
	 * no rows, and otherwise one WeatherInfo per row in ascending epochDate order.
	 */
	public static List<WeatherInfo> getWeatherListByCity(Context context, String cityName) {
		if (TextUtils.isEmpty(cityName)) {
			return null;
		}
		Uri uri = Uri.parse("content://com.lenovo.acwea.ForcastWeaProvider/cityName/" + cityName);
		String language = "zh-cn";
		// The city name becomes part of the URI path and the language goes in as a selection
		// argument.
		Cursor cursor = context.getContentResolver().query(uri, WEATHER_PROJECTION, "language=?", new String[]{language}, " epochDate asc");
		List<WeatherInfo> weatherList = new ArrayList<WeatherInfo>();
		while(cursor != null && cursor.moveToNext()) {
			WeatherInfo weatherInfo = new WeatherInfo();
			weatherInfo.cityName = cursor.getString(cursor.getColumnIndex("cityName"));
			weatherInfo.epochDate = cursor.getLong(cursor.getColumnIndex("epochDate"));
			weatherInfo.maxTemperature = cursor.getInt(cursor.getColumnIndex("maxTemperature"));
			weatherInfo.minTemperature = cursor.getInt(cursor.getColumnIndex("minTemperature"));
			weatherInfo.weatherDay = cursor.getString(cursor.getColumnIndex("weatherDay"));
			weatherInfo.weatherNight = cursor.getString(cursor.getColumnIndex("weatherNight"));
			weatherInfo.weatherIdDay = cursor.getInt(cursor.getColumnIndex("weatherIdDay"));
			weatherInfo.weatherIdNight = cursor.getInt(cursor.getColumnIndex("weatherIdNight"));
			weatherList.add(weatherInfo);
		}
		// Closed whether or not any row was read, as in the other two queries.
		if (cursor != null) {
			cursor.close();
		}
		return weatherList;
	}
	
	/**
	 * Returns the first forecast whose epochDate falls in the given local day from the default
	 * source, or null when there is none or the query yields no cursor.
	 */
	public static WeatherInfo getLocalWeatherInfo(Context context, int julianDay) {
		// Sets the Julian day and midnight, then normalizes so toMillis gives the start of that
		// local day.
		Time time = new Time();
		time.setJulianDay(julianDay);
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		time.normalize(true);
		long startTimeMillis = time.toMillis(true);
		// Converted to seconds because the selection compares these bounds with epochDate values
		// in seconds.
		startTimeMillis = startTimeMillis / 1000;
		// The window spans 86400 seconds, so a day starting at 1000000 seconds covers epochDate
		// from 1000000 up to but not including 1086400.
		long endTimeMillis = startTimeMillis + 24 * 60 * 60;
		Log.d("WeatherHelper", "getLocalWeatherInfoFromDB: from " + startTimeMillis + " to " + endTimeMillis);
		Uri uri = Uri.parse("content://com.lenovo.acwea.ForcastWeaDBProvider/def");
		String language = "zh-cn";
		// The day bounds are computed longs concatenated into the selection; only the language is
		// passed as an argument.
		Cursor cursor = context.getContentResolver().query(uri, WEATHER_PROJECTION, "language=? AND epochDate>=" + startTimeMillis + " AND epochDate<" + endTimeMillis, new String[]{language}, null);
		WeatherInfo weatherInfo = null;
		// Only the first row is read even when several fall in the window, since no sort order is
		// given.
		if (cursor != null && cursor.moveToNext()) {
			weatherInfo = new WeatherInfo();
			weatherInfo.cityName = cursor.getString(cursor.getColumnIndex("cityName"));
			weatherInfo.epochDate = cursor.getLong(cursor.getColumnIndex("epochDate"));
			weatherInfo.maxTemperature = cursor.getInt(cursor.getColumnIndex("maxTemperature"));
			weatherInfo.minTemperature = cursor.getInt(cursor.getColumnIndex("minTemperature"));
			weatherInfo.weatherDay = cursor.getString(cursor.getColumnIndex("weatherDay"));
			weatherInfo.weatherNight = cursor.getString(cursor.getColumnIndex("weatherNight"));
			weatherInfo.weatherIdDay = cursor.getInt(cursor.getColumnIndex("weatherIdDay"));
			weatherInfo.weatherIdNight = cursor.getInt(cursor.getColumnIndex("weatherIdNight"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return weatherInfo;
	}
	
	/**
	 * Same one-day window and first-row result as getLocalWeatherInfo, but queried from the city
	 * path; unlike getWeatherListByCity it does not check for an empty city name.
	 */
	public static WeatherInfo getWeatherInfoForCity(Context context, int julianDay, String cityName) {
		Time time = new Time();
		time.setJulianDay(julianDay);
		time.hour = 0;
		time.minute = 0;
		time.second = 0;
		time.normalize(true);
		long startTimeMillis = time.toMillis(true);
		startTimeMillis = startTimeMillis / 1000;
		long endTimeMillis = startTimeMillis + 24 * 60 * 60;
		Log.d("WeatherHelper", "getWeatherInfoForCity:" + cityName + " from " + startTimeMillis + " to " + endTimeMillis);
		Uri uri = Uri.parse("content://com.lenovo.acwea.ForcastWeaProvider/cityName/" + cityName);
		String language = "zh-cn";
		Cursor cursor = context.getContentResolver().query(uri, WEATHER_PROJECTION, "language=? AND epochDate>=" + startTimeMillis + " AND epochDate<" + endTimeMillis, new String[]{language}, null);
		WeatherInfo weatherInfo = null;
		if (cursor != null && cursor.moveToNext()) {
			weatherInfo = new WeatherInfo();
			weatherInfo.cityName = cursor.getString(cursor.getColumnIndex("cityName"));
			weatherInfo.epochDate = cursor.getLong(cursor.getColumnIndex("epochDate"));
			weatherInfo.maxTemperature = cursor.getInt(cursor.getColumnIndex("maxTemperature"));
			weatherInfo.minTemperature = cursor.getInt(cursor.getColumnIndex("minTemperature"));
			weatherInfo.weatherDay = cursor.getString(cursor.getColumnIndex("weatherDay"));
			weatherInfo.weatherNight = cursor.getString(cursor.getColumnIndex("weatherNight"));
			weatherInfo.weatherIdDay = cursor.getInt(cursor.getColumnIndex("weatherIdDay"));
			weatherInfo.weatherIdNight = cursor.getInt(cursor.getColumnIndex("weatherIdNight"));
		}
		if (cursor != null) {
			cursor.close();
		}
		return weatherInfo;
	}
	
	/**
	 * Chooses the large or the small drawable set by the flag; ids not listed in any case keep the
	 * default icon set on the first line.
	 */
	public static int getWeatherIconRes(int weatherId, boolean isLargeIcon) {
		int weatherIconId = isLargeIcon ? R.drawable.weather_default : R.drawable.weather_icon_default;
        switch (weatherId) {
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 35:
        case 36:
        case 37:
        case 38:
            weatherIconId = isLargeIcon ? R.drawable.weather_1 : R.drawable.weather_icon_1;
            break;
        case 8:
        	weatherIconId = isLargeIcon ? R.drawable.weather_2 : R.drawable.weather_icon_2;
            break;
        case 11:
        case 61:
        case 62:
        case 63:
        case 71:
        case 72:
        	weatherIconId = isLargeIcon ? R.drawable.weather_5 : R.drawable.weather_icon_5;
            break;
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 39:
        case 40:
        case 41:
        case 42:
        case 45:
        case 46:
        case 47:
        case 48:
        case 49:
        case 50:
        case 51:
        case 52:
        case 53:
        case 64:
        case 65:
        	weatherIconId = isLargeIcon ? R.drawable.weather_3 : R.drawable.weather_icon_3;
            break;
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 43:
        case 44:
        case 54:
        case 55:
        case 56:
        case 58:
        case 57:
        case 59:
        case 60:
        	weatherIconId = isLargeIcon ? R.drawable.weather_4 : R.drawable.weather_icon_4;
            break;
        default:
            break;
        }
        return weatherIconId;
	}
	
	/**
	 * Holds one forecast row: epochDate is in the same seconds unit as the query bounds, and the
	 * weather id fields are the values passed to getWeatherIconRes.
	 */
	public static class WeatherInfo {
		public String cityName;
		public long epochDate;
		public int maxTemperature;
		public int minTemperature;
		public String weatherDay;
		public String weatherNight;
		public int weatherIdDay;
		public int weatherIdNight;
	}
}
