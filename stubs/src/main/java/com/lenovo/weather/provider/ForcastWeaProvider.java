/*
 * Stand-in for the external weather app's providers content://com.lenovo.acwea.ForcastWeaProvider
 * (path cityName/<name>: that added city's forecast) and content://com.lenovo.acwea.ForcastWeaDBProvider
 * (path def: the default city's forecast). Read only; served from the weather SDK stand-in's store,
 * so both paths show the same weather. Registered under both authorities by the test and start
 * harness, as the device would have them.
 */
package com.lenovo.weather.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.weather.data.WeatherStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ForcastWeaProvider extends ContentProvider {
	private static final String ROWS = "SELECT c.cityServerId AS cityId, c.cityName AS cityName, 'zh-cn' AS language,"
			+ " f.epochDate AS epochDate, f.windDirectionDay AS windDirectionDay, NULL AS sunEpochRise, NULL AS sunEpochSet,"
			+ " f.maxTemperature AS maxTemperature, f.minTemperature AS minTemperature, f.link AS mobileLink,"
			+ " f.weatherDay AS weatherDay, f.weatherIdDay AS weatherIdDay, f.windPowerDay AS windSpeedDay,"
			+ " f.weatherNight AS weatherNight, f.weatherIdNight AS weatherIdNight, f.windPowerNight AS windSpeedNight,"
			+ " f.windDirectionNight AS windDirectionNight, NULL AS airQualityValue"
			+ " FROM forcast f JOIN city c ON f.cityServerId = c.cityServerId WHERE ";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> segments = uri.getPathSegments();
		List<String> args = new ArrayList<String>();
		String sql;
		if (segments.size() == 2 && "cityName".equals(segments.get(0))) {
			sql = ROWS + "c.cityName = ?";
			args.add(segments.get(1));
		} else if (segments.size() == 1 && "def".equals(segments.get(0))) {
			sql = ROWS + "c.type = 1";
		} else {
			return null;
		}
		String columns = "*";
		if (projection != null) {
			columns = android.text.TextUtils.join(",", projection);
		}
		sql = "SELECT " + columns + " FROM (" + sql + ")";
		if (selection != null) {
			sql += " WHERE " + selection;
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		if (sortOrder != null) {
			sql += " ORDER BY " + sortOrder;
		}
		return WeatherStore.get(getContext()).rawQuery(sql, args.toArray(new String[0]));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read only");
	}
}
