/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): a city of the shipped city table
 * (res/raw/weather_cities.json), and the base of the other city kinds.
 */
package com.lenovo.weather.data;

public class PresetCity {
	private final String mCityServerId;
	private final String mCityName;
	private final int mTimeZone;

	public PresetCity(String cityServerId, String cityName, int timeZone) {
		mCityServerId = cityServerId;
		mCityName = cityName;
		mTimeZone = timeZone;
	}

	public String getmCityServerId() {
		return mCityServerId;
	}

	public String getmCityName() {
		return mCityName;
	}

	public int getmTimeZone() {
		return mTimeZone;
	}
}
