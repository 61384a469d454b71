/* Stand-in for the maker's weather SDK (com.lenovo.weather): a hot city of the shipped city table. */
package com.lenovo.weather.data;

public class HotCity extends PresetCity {
	public HotCity(String cityServerId, String cityName, int timeZone) {
		super(cityServerId, cityName, timeZone);
	}
}
