/*
 * Stand-in for the maker's weather SDK (com.lenovo.weather): while registered, a return of the
 * network refreshes the forecast and current conditions of every added city from the server.
 */
package com.lenovo.weather.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.CurrentConditions;
import com.lenovo.weather.data.Forcast;
import com.lenovo.weather.net.HttpHelper;

import java.util.ArrayList;

public class WeatherBroadcastApi extends BroadcastReceiver {
	private static WeatherBroadcastApi sInstance;
	private final Context mContext;
	private int mRegistered;

	public static synchronized WeatherBroadcastApi getInstance(Context context) {
		if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
			sInstance = new WeatherBroadcastApi(context.getApplicationContext());
		}
		return sInstance;
	}

	private WeatherBroadcastApi(Context context) {
		mContext = context;
	}

	public synchronized void registerReceiver() {
		if (mRegistered++ == 0) {
			mContext.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public synchronized void unregisterReceiver() {
		if (mRegistered > 0 && --mRegistered == 0) {
			mContext.unregisterReceiver(this);
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (!HttpHelper.netable(context)) {
			return;
		}
		new Thread("WeatherBroadcastApi") {
			@Override
			public void run() {
				for (AddedCity city : CityApi.getAllVisibleCity(context)) {
					ArrayList<Forcast> list = WeatherApi.syncForcastByWeb(context, city.getmCityServerId());
					if (list != null && !list.isEmpty()) {
						WeatherApi.fillForcastData(context, city.getmCityServerId(), list);
					}
					CurrentConditions cc = WeatherApi.syncCurrentConditionsByWeb(context, city.getmCityServerId());
					if (cc != null) {
						WeatherApi.fillCurrentConditionsData(context, city.getmCityServerId(), cc);
					}
				}
			}
		}.start();
	}
}
