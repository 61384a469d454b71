/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): its local store. One SQLite file
 * holds the added cities, their cached forecasts and current conditions.
 */
package com.lenovo.weather.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WeatherStore extends SQLiteOpenHelper {
	private static WeatherStore sInstance;
	private static Context sContext;

	/** One open store per application (a new application, as in each test, gets its own). */
	public static synchronized SQLiteDatabase get(Context context) {
		if (sInstance == null || sContext != context.getApplicationContext()) {
			sContext = context.getApplicationContext();
			sInstance = new WeatherStore(sContext);
		}
		return sInstance.getWritableDatabase();
	}

	private WeatherStore(Context context) {
		super(context, "lenovo_weather.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// type 1 = default city; isLocation 1 = the located city.
		db.execSQL("CREATE TABLE city (_id INTEGER PRIMARY KEY AUTOINCREMENT, cityServerId TEXT NOT NULL,"
				+ " cityName TEXT, timeZone INTEGER, type INTEGER DEFAULT 0, isLocation INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE forcast (cityServerId TEXT NOT NULL, epochDate INTEGER, publishTime INTEGER,"
				+ " weatherIdDay INTEGER, weatherIdNight INTEGER, weatherDay TEXT, weatherNight TEXT,"
				+ " maxTemperature INTEGER, minTemperature INTEGER, link TEXT, windDirectionDay TEXT,"
				+ " windDirectionNight TEXT, windPowerDay TEXT, windPowerNight TEXT)");
		db.execSQL("CREATE TABLE current_conditions (cityServerId TEXT PRIMARY KEY, temperature TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
