/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): one location fix from the device's
 * network (else GPS) provider through LocationManager.
 */
package com.lenovo.weather.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class Location {
	private final LocationManager mManager;
	private LocationListener mListener;

	public Location(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(final HabitLocationListener listener) {
		cancleRequest();
		String provider = mManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
				: mManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
		if (provider == null) {
			listener.onLocationFail();
			return;
		}
		mListener = new LocationListener() {
			@Override
			public void onLocationChanged(android.location.Location location) {
				listener.onLocationChanged(location.getLatitude(), location.getLongitude());
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
				cancleRequest();
				listener.onLocationFail();
			}
		};
		mManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
	}

	public void cancleRequest() {
		if (mListener != null) {
			mManager.removeUpdates(mListener);
			mListener = null;
		}
	}
}
