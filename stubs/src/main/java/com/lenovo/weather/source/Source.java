/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): the weather data source, here the
 * weather server stand-in, and the device's location helper.
 */
package com.lenovo.weather.source;

import android.content.Context;

import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.location.Location;
import com.lenovo.weather.net.HttpHelper;

import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;

import com.lenovo.weather.data.ServerCity;

public class Source {

	/** One life index: mType 0..7 (see WeatherApi.genLifeIndexList) and its value text. */
	public static class LifeIndex {
		public int mType;
		public String mValue;

		public LifeIndex(int type, String value) {
			mType = type;
			mValue = value;
		}
	}

	public static Source getSourceInstance(Context context) {
		return new Source();
	}

	public static Location getLocationInstance(Context context) {
		return new Location(context);
	}

	/** The server's cities nearest to the point, nearest first. */
	public ArrayList<ServerCity> getLocateInfoByLongLati(Context context, double latitude, double longitude)
			throws IOException, JSONException {
		return CityApi.parseServerCities(HttpHelper.get("/locate", "lat", String.valueOf(latitude), "lon", String.valueOf(longitude)));
	}
}
