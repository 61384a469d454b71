/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): a city the user added, as kept in
 * the SDK's local store (WeatherStore).
 */
package com.lenovo.weather.data;

public class AddedCity extends PresetCity {
	private final long mId;
	private final int mType;
	private final boolean mIsLocation;

	/** type 1 marks the default city. */
	public AddedCity(long id, String cityServerId, String cityName, int timeZone, int type, boolean isLocation) {
		super(cityServerId, cityName, timeZone);
		mId = id;
		mType = type;
		mIsLocation = isLocation;
	}

	public long getmId() {
		return mId;
	}

	public int getmType() {
		return mType;
	}

	public boolean ismIsLocation() {
		return mIsLocation;
	}
}
