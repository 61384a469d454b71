/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): one day of a city's forecast. Times
 * are epoch seconds, temperatures degrees Celsius.
 */
package com.lenovo.weather.data;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class Forcast {
	private long mEpochDate;
	private long mPublishTime;
	private int mWeatherIdDay;
	private int mWeatherIdNight;
	private String mWeatherDay;
	private String mWeatherNight;
	private int mMaxTemperature;
	private int mMinTemperature;
	private String mLink;
	private String mWindDirectionDay;
	private String mWindDirectionNight;
	private String mWindPowerDay;
	private String mWindPowerNight;

	/** Reads the fields from a JSON object whose keys are the field names without the "m". */
	public Forcast(JSONObject o) throws JSONException {
		mEpochDate = o.getLong("epochDate");
		mPublishTime = o.getLong("publishTime");
		mWeatherIdDay = o.getInt("weatherIdDay");
		mWeatherIdNight = o.getInt("weatherIdNight");
		mWeatherDay = o.getString("weatherDay");
		mWeatherNight = o.getString("weatherNight");
		mMaxTemperature = o.getInt("maxTemperature");
		mMinTemperature = o.getInt("minTemperature");
		mLink = o.optString("link", null);
		mWindDirectionDay = o.optString("windDirectionDay", null);
		mWindDirectionNight = o.optString("windDirectionNight", null);
		mWindPowerDay = o.optString("windPowerDay", null);
		mWindPowerNight = o.optString("windPowerNight", null);
	}

	/** Reads a row of WeatherStore's forcast table, whose columns bear the same keys. */
	public Forcast(Cursor c) {
		mEpochDate = c.getLong(c.getColumnIndexOrThrow("epochDate"));
		mPublishTime = c.getLong(c.getColumnIndexOrThrow("publishTime"));
		mWeatherIdDay = c.getInt(c.getColumnIndexOrThrow("weatherIdDay"));
		mWeatherIdNight = c.getInt(c.getColumnIndexOrThrow("weatherIdNight"));
		mWeatherDay = c.getString(c.getColumnIndexOrThrow("weatherDay"));
		mWeatherNight = c.getString(c.getColumnIndexOrThrow("weatherNight"));
		mMaxTemperature = c.getInt(c.getColumnIndexOrThrow("maxTemperature"));
		mMinTemperature = c.getInt(c.getColumnIndexOrThrow("minTemperature"));
		mLink = c.getString(c.getColumnIndexOrThrow("link"));
		mWindDirectionDay = c.getString(c.getColumnIndexOrThrow("windDirectionDay"));
		mWindDirectionNight = c.getString(c.getColumnIndexOrThrow("windDirectionNight"));
		mWindPowerDay = c.getString(c.getColumnIndexOrThrow("windPowerDay"));
		mWindPowerNight = c.getString(c.getColumnIndexOrThrow("windPowerNight"));
	}

	public ContentValues toValues(String cityServerId) {
		ContentValues v = new ContentValues();
		v.put("cityServerId", cityServerId);
		v.put("epochDate", mEpochDate);
		v.put("publishTime", mPublishTime);
		v.put("weatherIdDay", mWeatherIdDay);
		v.put("weatherIdNight", mWeatherIdNight);
		v.put("weatherDay", mWeatherDay);
		v.put("weatherNight", mWeatherNight);
		v.put("maxTemperature", mMaxTemperature);
		v.put("minTemperature", mMinTemperature);
		v.put("link", mLink);
		v.put("windDirectionDay", mWindDirectionDay);
		v.put("windDirectionNight", mWindDirectionNight);
		v.put("windPowerDay", mWindPowerDay);
		v.put("windPowerNight", mWindPowerNight);
		return v;
	}

	public long getmEpochDate() {
		return mEpochDate;
	}

	public long getmPublishTime() {
		return mPublishTime;
	}

	public int getmWeatherIdDay() {
		return mWeatherIdDay;
	}

	public int getmWeatherIdNight() {
		return mWeatherIdNight;
	}

	public String getmWeatherDay() {
		return mWeatherDay;
	}

	public String getmWeatherNight() {
		return mWeatherNight;
	}

	public int getmMaxTemperature() {
		return mMaxTemperature;
	}

	public int getmMinTemperature() {
		return mMinTemperature;
	}

	public String getmLink() {
		return mLink;
	}

	public String getmWindDirectionDay() {
		return mWindDirectionDay;
	}

	public String getmWindDirectionNight() {
		return mWindDirectionNight;
	}

	public String getmWindPowerDay() {
		return mWindPowerDay;
	}

	public String getmWindPowerNight() {
		return mWindPowerNight;
	}
}
