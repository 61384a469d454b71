/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): cached forecasts and current
 * conditions (WeatherStore), their download from the weather server, and the life indices worked
 * out from a day's forecast.
 */
package com.lenovo.weather.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.data.WeatherStore;
import com.lenovo.weather.net.HttpHelper;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.Logging;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class WeatherApi {

	public static ArrayList<Forcast> getForcasts(Context context, String cityServerId) {
		ArrayList<Forcast> list = new ArrayList<Forcast>();
		Cursor c = WeatherStore.get(context).query("forcast", null, "cityServerId=?", new String[] {cityServerId}, null, null, "epochDate");
		try {
			while (c.moveToNext()) {
				list.add(new Forcast(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public static CurrentConditions getCurrentConditions(Context context, String cityServerId) {
		Cursor c = WeatherStore.get(context).query("current_conditions", new String[] {"temperature"}, "cityServerId=?",
				new String[] {cityServerId}, null, null, null);
		try {
			return c.moveToFirst() ? new CurrentConditions(c.getString(0)) : null;
		} finally {
			c.close();
		}
	}

	/** The forecast from the weather server, or null when it can't be had. Not stored. */
	public static ArrayList<Forcast> syncForcastByWeb(Context context, String cityServerId) {
		try {
			JSONArray array = new JSONArray(HttpHelper.get("/forecast", "cityId", cityServerId));
			ArrayList<Forcast> list = new ArrayList<Forcast>();
			for (int i = 0; i < array.length(); i++) {
				list.add(new Forcast(array.getJSONObject(i)));
			}
			return list;
		} catch (Exception e) {
			Logging.d("WeatherApi syncForcastByWeb failed", e);
			return null;
		}
	}

	public static CurrentConditions syncCurrentConditionsByWeb(Context context, String cityServerId) {
		try {
			JSONObject o = new JSONObject(HttpHelper.get("/current", "cityId", cityServerId));
			return new CurrentConditions(o.getString("temperature"));
		} catch (Exception e) {
			Logging.d("WeatherApi syncCurrentConditionsByWeb failed", e);
			return null;
		}
	}

	/** Replaces the stored forecast of the city and announces FORCAST_UPDATE. */
	public static void fillForcastData(Context context, String cityServerId, ArrayList<Forcast> list) {
		SQLiteDatabase db = WeatherStore.get(context);
		db.beginTransaction();
		try {
			db.delete("forcast", "cityServerId=?", new String[] {cityServerId});
			for (Forcast f : list) {
				db.insert("forcast", null, f.toValues(cityServerId));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		CityApi.notify(context, "FORCAST_UPDATE", cityServerId);
	}

	public static void fillCurrentConditionsData(Context context, String cityServerId, CurrentConditions cc) {
		ContentValues v = new ContentValues();
		v.put("cityServerId", cityServerId);
		v.put("temperature", cc.getmTemperature());
		WeatherStore.get(context).replace("current_conditions", null, v);
		CityApi.notify(context, "CURRENT_CONDITIONS_UPDATE", cityServerId);
	}

	private static boolean isWet(int weatherId) {
		return weatherId >= 12 && weatherId <= 29 || weatherId >= 39 && weatherId <= 44;
	}

	/**
	 * The eight life indices (Source.LifeIndex types 0 ultraviolet, 1 comfort, 2 car wash,
	 * 3 clothing, 4 cold risk, 5 sport, 6 umbrella, 7 drying) from the day's weather ids and
	 * temperatures.
	 */
	public static ArrayList<Source.LifeIndex> genLifeIndexList(Context context, Forcast forcast, int timeZone) {
		int id = forcast.getmWeatherIdDay();
		boolean wet = isWet(id) || isWet(forcast.getmWeatherIdNight());
		int max = forcast.getmMaxTemperature();
		int min = forcast.getmMinTemperature();
		int mean = (max + min) / 2;
		ArrayList<Source.LifeIndex> list = new ArrayList<Source.LifeIndex>();
		list.add(new Source.LifeIndex(0, id <= 2 || id == 30 || id == 33 || id == 34 ? "Strong" : id <= 7 ? "Medium" : "Weak"));
		list.add(new Source.LifeIndex(1, mean < 10 ? "Cold" : mean > 28 ? "Hot" : "Comfortable"));
		list.add(new Source.LifeIndex(2, wet ? "Not suitable" : "Suitable"));
		list.add(new Source.LifeIndex(3, max < 5 ? "Coat" : max < 15 ? "Sweater" : max < 25 ? "Jacket" : "Short sleeves"));
		list.add(new Source.LifeIndex(4, max - min >= 10 || min < 0 ? "Likely" : "Unlikely"));
		list.add(new Source.LifeIndex(5, wet || max > 35 || max < 0 ? "Indoors" : "Suitable"));
		list.add(new Source.LifeIndex(6, wet ? "Take one" : "Not needed"));
		list.add(new Source.LifeIndex(7, wet ? "Not suitable" : "Suitable"));
		return list;
	}
}
