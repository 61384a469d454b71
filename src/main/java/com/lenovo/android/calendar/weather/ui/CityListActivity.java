/*
 * Lists the visible added cities and lets the user open one, add more, delete one, or set one as
 * default. refreshCityList reads the list into addedCities and builds a new adapter in the same
 * step. Each change (a successful add, set default, delete) calls it again, so click positions
 * keep matching the rows. Adding first tries CityApi.startAddCityActivity and falls back to
 * AddCityListActivity, both with request code 0. A weather broadcast receiver is registered in
 * onCreate and unregistered in onDestroy.
 */
package com.lenovo.android.calendar.weather.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.weather.WeatherDetailActivity;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.api.WeatherBroadcastApi;
import com.lenovo.weather.data.AddedCity;

import java.util.ArrayList;
import java.util.List;

public class CityListActivity extends ActionBarActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private ListView cityList;
	/**
	 * Replaced on every refresh; item clicks and long clicks index into it by position.
	 */
	private List<AddedCity> addedCities = new ArrayList<AddedCity>();

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list_activity);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, 14);
		cityList = (ListView)findViewById(R.id.lvCity);
		cityList.setOnItemClickListener(this);
		cityList.setOnItemLongClickListener(this);
		findViewById(R.id.vAddCity).setOnClickListener(this);
		refreshCityList();
		WeatherBroadcastApi.getInstance(this).registerReceiver();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		WeatherBroadcastApi.getInstance(this).unregisterReceiver();
	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.vAddCity:
			// When startAddCityActivity returns false, AddCityListActivity is launched with the
			// same request code 0, so onActivityResult handles either path.
			if (!CityApi.startAddCityActivity(this, 0)) {
				AddCityListActivity.launchForResult(this, 0);
			}
			break;
		default:
			break;
		}
	}

	private void refreshCityList() {
		addedCities = CityApi.getAllVisibleCity(this);
		cityList.setAdapter(new AddedCityAdapter(addedCities));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 0 with RESULT_OK refreshes the list; a cancelled add leaves it
		// unchanged.
		if (requestCode == 0 && Activity.RESULT_OK == resultCode) {
			refreshCityList();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		// Passes the server id, time zone and name as the "cityServerId", "cityTimeZone" and
		// "cityName" extras.
		AddedCity city = addedCities.get(arg2);
		Intent intent = new Intent();
		intent.setClass(this, WeatherDetailActivity.class);
		intent.putExtra("cityServerId", city.getmCityServerId());
		intent.putExtra("cityTimeZone", city.getmTimeZone());
		intent.putExtra("cityName", city.getmCityName());
		startActivity(intent);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		final AddedCity city = addedCities.get(arg2);
		String[] items ;
		// type 1: default city, which can only be deleted
		if (city.getmType() == 1) {
			items = new String[] {
					getString(R.string.delete)};
		}else{
			items = new String[] {
					getString(R.string.set_default), getString(R.string.delete)};
		}
		AlertDialog.Builder malertdialog = new AlertDialog.Builder(this);
		malertdialog.setTitle(city.getmCityName());
		malertdialog.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				if (city.getmType() != 1 && arg1 == 0) {
					CityApi.setDefCity(CityListActivity.this, city.getmId());
					refreshCityList();
				} else {
					CityApi.delCity(CityListActivity.this, city.getmId());
					refreshCityList();
				}
			}
		});
		malertdialog.show();
		return true;

	}
	
	private class AddedCityAdapter extends BaseAdapter {
		
		List<AddedCity> addedCities;
		public AddedCityAdapter(List<AddedCity> cityList) {
			addedCities = cityList;
		}
		
		@Override
		public int getCount() {
			return addedCities.size();
		}

		@Override
		public Object getItem(int position) {
			return addedCities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView. The default-city suffix is added for type 1 and the locate suffix
		 * for the location city, and one city can carry both.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.simple_list_item_1, null);
			}
			AddedCity addedCity = addedCities.get(position);
			String name = addedCity.getmCityName();
			if (addedCity.getmType() == 1) {
				name += getString(R.string.default_city);
			} 
			if (addedCity.ismIsLocation()) {
				name += getString(R.string.locate_city);
			}
			TextView text1 = (TextView)convertView.findViewById(R.id.text);
			text1.setText(name);
			return convertView;
		}

	}
}
