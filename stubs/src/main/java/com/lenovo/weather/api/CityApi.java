/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): the added cities (kept in
 * WeatherStore), the shipped city table with its hot cities (res/raw/weather_cities.json) and the
 * online city search. Changes are announced with the com.lenovo.weather.action.* broadcasts.
 */
package com.lenovo.weather.api;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.HotCity;
import com.lenovo.weather.data.PresetCity;
import com.lenovo.weather.data.ServerCity;
import com.lenovo.weather.data.WeatherStore;
import com.lenovo.weather.net.HttpHelper;
import com.lenovo.weather.utlis.Logging;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CityApi {

	static void notify(Context context, String action, String cityServerId) {
		Intent intent = new Intent("com.lenovo.weather.action." + action);
		intent.putExtra("cityServerId", cityServerId);
		context.sendBroadcast(intent);
	}

	private static ArrayList<AddedCity> query(Context context, String selection, String... args) {
		ArrayList<AddedCity> list = new ArrayList<AddedCity>();
		Cursor c = WeatherStore.get(context).query("city", null, selection, args, null, null, "_id");
		try {
			while (c.moveToNext()) {
				list.add(new AddedCity(c.getLong(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4), c.getInt(5) == 1));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public static ArrayList<AddedCity> getAllVisibleCity(Context context) {
		return query(context, null);
	}

	public static AddedCity getDefCity(Context context) {
		ArrayList<AddedCity> list = query(context, "type=1");
		return list.isEmpty() ? null : list.get(0);
	}

	public static AddedCity getLocationCity(Context context) {
		ArrayList<AddedCity> list = query(context, "isLocation=1");
		return list.isEmpty() ? null : list.get(0);
	}

	/** The cities the user added by hand: server id to name. */
	public static Map<String, String> getUnLocationCity(Context context) {
		Map<String, String> map = new HashMap<String, String>();
		for (AddedCity city : query(context, "isLocation=0")) {
			map.put(city.getmCityServerId(), city.getmCityName());
		}
		return map;
	}

	private static JSONArray cityTable(Context context) {
		int id = context.getResources().getIdentifier("weather_cities", "raw", context.getPackageName());
		try {
			InputStream in = context.getResources().openRawResource(id);
			byte[] data = new byte[in.available()];
			in.read(data);
			in.close();
			return new JSONArray(new String(data, "UTF-8"));
		} catch (IOException | JSONException e) {
			Logging.d("CityApi city table unreadable", e);
			return new JSONArray();
		}
	}

	public static ArrayList<HotCity> getHotCityList(Context context) {
		ArrayList<HotCity> list = new ArrayList<HotCity>();
		JSONArray table = cityTable(context);
		for (int i = 0; i < table.length(); i++) {
			JSONObject o = table.optJSONObject(i);
			if (o.optBoolean("hot")) {
				list.add(new HotCity(o.optString("id"), o.optString("name"), o.optInt("timeZone")));
			}
		}
		return list;
	}

	/** Cities of the table whose name contains the text; callers double single quotes as in SQL. */
	public static List<PresetCity> searchPresetCity(Context context, String name) {
		String key = name.replace("''", "'").toLowerCase(Locale.ROOT);
		List<PresetCity> list = new ArrayList<PresetCity>();
		JSONArray table = cityTable(context);
		for (int i = 0; i < table.length(); i++) {
			JSONObject o = table.optJSONObject(i);
			if (o.optString("name").toLowerCase(Locale.ROOT).contains(key)) {
				list.add(new PresetCity(o.optString("id"), o.optString("name"), o.optInt("timeZone")));
			}
		}
		return list;
	}

	public static ArrayList<ServerCity> parseServerCities(String json) throws JSONException {
		ArrayList<ServerCity> list = new ArrayList<ServerCity>();
		JSONArray array = new JSONArray(json);
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			list.add(new ServerCity(o.getString("id"), o.getString("name"), o.getInt("timeZone"), o.optString("descriptor")));
		}
		return list;
	}

	public static ArrayList<ServerCity> searchCityByWeb(Context context, String name) throws IOException, JSONException {
		return parseServerCities(HttpHelper.get("/search", "name", name));
	}

	private static long insert(Context context, String serverId, String name, int timeZone, boolean location) {
		SQLiteDatabase db = WeatherStore.get(context);
		ContentValues v = new ContentValues();
		v.put("cityServerId", serverId);
		v.put("cityName", name);
		v.put("timeZone", timeZone);
		v.put("isLocation", location ? 1 : 0);
		boolean first = getDefCity(context) == null;
		v.put("type", first ? 1 : 0);
		long id = db.insert("city", null, v);
		if (id > 0) {
			notify(context, location ? "LOCATION_CITY_CHANGE" : "CITY_CHANGE", serverId);
			if (first) {
				notify(context, "DEF_CITY_CHANGE", serverId);
			}
		}
		return id;
	}

	/** Adds a city by hand; the first city added becomes the default. Returns its id, or -1. */
	public static long addNormalCity(Context context, String serverId, String name, String descriptor, int timeZone) {
		if (getUnLocationCity(context).containsKey(serverId)) {
			return -1;
		}
		return insert(context, serverId, name, timeZone, false);
	}

	/** Sets the located city, replacing the one located before. Returns its id. */
	public static long addUpdateLocationCity(Context context, String serverId, String name, String descriptor, int timeZone) {
		AddedCity old = getLocationCity(context);
		if (old == null) {
			return insert(context, serverId, name, timeZone, true);
		}
		ContentValues v = new ContentValues();
		v.put("cityServerId", serverId);
		v.put("cityName", name);
		v.put("timeZone", timeZone);
		WeatherStore.get(context).update("city", v, "_id=?", new String[] {String.valueOf(old.getmId())});
		dropWeatherIfUnused(context, old.getmCityServerId());
		notify(context, "LOCATION_CITY_CHANGE", serverId);
		return old.getmId();
	}

	public static void setDefCity(Context context, long id) {
		SQLiteDatabase db = WeatherStore.get(context);
		ContentValues v = new ContentValues();
		v.put("type", 0);
		db.update("city", v, "type=1", null);
		v.put("type", 1);
		db.update("city", v, "_id=?", new String[] {String.valueOf(id)});
		AddedCity def = getDefCity(context);
		notify(context, "DEF_CITY_CHANGE", def == null ? null : def.getmCityServerId());
	}

	/** Deletes a city; when it was the default, the oldest remaining city becomes the default. */
	public static void delCity(Context context, long id) {
		ArrayList<AddedCity> list = query(context, "_id=?", String.valueOf(id));
		if (list.isEmpty()) {
			return;
		}
		AddedCity city = list.get(0);
		WeatherStore.get(context).delete("city", "_id=?", new String[] {String.valueOf(id)});
		dropWeatherIfUnused(context, city.getmCityServerId());
		notify(context, city.ismIsLocation() ? "LOCATION_CITY_CHANGE" : "CITY_CHANGE", city.getmCityServerId());
		ArrayList<AddedCity> rest = getAllVisibleCity(context);
		if (city.getmType() == 1 && !rest.isEmpty()) {
			setDefCity(context, rest.get(0).getmId());
		}
	}

	private static void dropWeatherIfUnused(Context context, String serverId) {
		SQLiteDatabase db = WeatherStore.get(context);
		if (query(context, "cityServerId=?", serverId).isEmpty()) {
			db.delete("forcast", "cityServerId=?", new String[] {serverId});
			db.delete("current_conditions", "cityServerId=?", new String[] {serverId});
		}
	}

	/** The weather app's own add-city screen is not on this device: callers use theirs. */
	public static boolean startAddCityActivity(Activity activity, int requestCode) {
		return false;
	}
}
