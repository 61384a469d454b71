/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): a city found by the weather server
 * (search or locate).
 */
package com.lenovo.weather.data;

public class ServerCity extends PresetCity {
	private final String mCityDescriptor;

	public ServerCity(String cityServerId, String cityName, int timeZone, String cityDescriptor) {
		super(cityServerId, cityName, timeZone);
		mCityDescriptor = cityDescriptor;
	}

	public String getmCityDescriptor() {
		return mCityDescriptor;
	}
}
