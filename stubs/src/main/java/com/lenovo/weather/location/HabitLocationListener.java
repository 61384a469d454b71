/* Stand-in for the maker's weather SDK (com.lenovo.weather): receives the result of a location request. */
package com.lenovo.weather.location;

public interface HabitLocationListener {
	void onLocationChanged(double latitude, double longitude);

	void onLocationFail();
}
