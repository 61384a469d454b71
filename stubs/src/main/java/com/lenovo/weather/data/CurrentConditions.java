/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): the current conditions of a city,
 * temperature in degrees Celsius as the server sends it (e.g. "21.5").
 */
package com.lenovo.weather.data;

public class CurrentConditions {
	private final String mTemperature;

	public CurrentConditions(String temperature) {
		mTemperature = temperature;
	}

	public String getmTemperature() {
		return mTemperature;
	}
}
