/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): its settings. The SDK keeps
 * temperatures in degrees Celsius and converts them to the unit the user chose (preference
 * "temperature_unit": 0 Celsius, 1 Fahrenheit). "weather_source_type" picks the add-city search:
 * 0 the shipped city table, 1 the weather server.
 */
package com.lenovo.weather;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class WeatherConfig {
	public static final String PREFS = "lenovo_weather";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static boolean isFahrenheit(Context context) {
		return prefs(context).getInt("temperature_unit", 0) == 1;
	}

	public static int getTemperatureValue(Context context, int celsius) {
		return isFahrenheit(context) ? Math.round(celsius * 9f / 5f + 32f) : celsius;
	}

	/** A temperature as sent by the server ("21.5"), converted and rounded; "--" if unreadable. */
	public static String getTemperatureValue(Context context, String celsius) {
		try {
			float c = Float.parseFloat(celsius.trim());
			return String.valueOf(Math.round(isFahrenheit(context) ? c * 9f / 5f + 32f : c));
		} catch (RuntimeException e) {
			return "--";
		}
	}

	public static String getTemperatureUnitString(Context context) {
		return isFahrenheit(context) ? "\u2109" : "\u2103";
	}

	public static void setTemperatureUnit(Context context, int unit) {
		if (prefs(context).getInt("temperature_unit", 0) != unit) {
			prefs(context).edit().putInt("temperature_unit", unit).commit();
			context.sendBroadcast(new Intent("com.lenovo.weather.action.TEMPERATURE_UNIT_CHANGE"));
		}
	}

	public static int getWeatherSourceType(Context context) {
		return prefs(context).getInt("weather_source_type", 0);
	}
}
