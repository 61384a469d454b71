/*
 * Lets the user pick a city to add, either by searching or by locating the device. The weather
 * source type read in initViews decides which search is used: a local preset search with a
 * hot-city grid, or an online search. Every pick from the lists goes through addCity. addCity
 * refuses server ids already in unLocatedCities, stores the city through CityApi, returns the new
 * row id as the "_id" extra with RESULT_OK, and finishes. Locating runs in stages: locate checks
 * the network, requestLocation shows progressDialog and registers locationListener, and the
 * listener starts LocateTask, whose city is confirmed in an AlertDialog before it is stored.
 * OnlineSearchTask and LocateTask run in the background and share the one progressDialog, and
 * onDestroy cancels both and stops locating.
 */
package com.lenovo.android.calendar.weather.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.weather.WeatherConfig;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.data.AddedCity;
import com.lenovo.weather.data.HotCity;
import com.lenovo.weather.data.PresetCity;
import com.lenovo.weather.data.ServerCity;
import com.lenovo.weather.location.HabitLocationListener;
import com.lenovo.weather.location.Location;
import com.lenovo.weather.net.HttpHelper;
import com.lenovo.weather.source.Source;
import com.lenovo.weather.utlis.Logging;
import com.lenovo.weather.utlis.SmplToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 添加城市列表控制类
 * 
 */
public class AddCityListActivity extends ActionBarActivity implements View.OnClickListener {
	private Location locationHelper;	// 用于定位
	/**
	 * Kept in a field so that onPause and the dialog's own OK and cancel handlers can dismiss the
	 * confirmation that LocateTask shows.
	 */
	private AlertDialog alertDialog;
	/**
	 * Kept so that a new search can cancel the one still running, and so that onDestroy can cancel
	 * it.
	 */
	private OnlineSearchTask onlineSearchTask;
	private LocateTask locateTask;
	/**
	 * Shared by locating and online search. It is created in initViews, so initViews must run
	 * before locate or any task can show it.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Holds the last successful online search results. It is set in the same step as the list
	 * adapter, so a click position in online mode indexes the row that was shown.
	 */
	private List<ServerCity> serverCities;
	private ArrayList<HotCity> hotCities;
	/**
	 * Maps the server ids of cities already added. initLocationCity fills it after initViews.
	 * addCity rejects ids found here, and the adapters use it to mark cities as already added.
	 */
	private Map<String, String> unLocatedCities = null;
	private List<PresetCity> presetCities = new ArrayList<PresetCity>();
	
	private EditText cityInput;
	private Button searchButton;
	private Button locationButton;
	private ListView searchResultList;//搜索结果列表
	private GridView hotCityGrid;
	private TextView locationHint;
	private ViewGroup hotCityContainer;
	
	/**
	 * Stays null in online mode, where initHotCityView never runs; this is why
	 * onConfigurationChanged checks it for null.
	 */
	private HotCityAdapter hotCityAdapter;
	/**
	 * 启动添加城市
	 * @param activity
	 * @param requestCode
	 */
	public static void launchForResult(Activity activity, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(activity, AddCityListActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_city_activity);
		// 调用兼容版Action bar
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE, 14);
		initViews();
		// Runs after initViews because it writes to locationButton and locationHint, which
		// initViews looks up.
		initLocationCity();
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			hotCityGrid.setNumColumns(8);
		} else {
			hotCityGrid.setNumColumns(4);
		}
		if (hotCityAdapter != null) {
			hotCityAdapter.notifyDataSetChanged();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (onlineSearchTask != null) {
			onlineSearchTask.cancel(true);
			onlineSearchTask = null;
		}
		if (locateTask != null) {
			locateTask.cancel(true);
			locateTask = null;
		}
		stopLocating();
	}
	/**
	 * Looks up the views and sets up one mode from the source type: 0 gives the local preset
	 * search with the hot grid, and 1 gives the online search. Any other value sets up neither.
	 */
	private void initViews() {
		cityInput = (EditText)findViewById(R.id.etCityInput);
		searchButton = (Button)findViewById(R.id.btSearch);
		searchResultList = (ListView)findViewById(R.id.lvSearchCity);
		hotCityGrid = (GridView)findViewById(R.id.gvHotCity);
		locationButton = (Button)findViewById(R.id.btLocationCity);
		locationButton.setOnClickListener(this);
		locationHint = (TextView)findViewById(R.id.tvLocationCityHint);
		hotCityContainer = (ViewGroup)findViewById(R.id.llHotCity);
		
		int sourceType = WeatherConfig.getWeatherSourceType(this);
		switch(sourceType){
		case 0:
			initHotCityView();
			break;
		case 1:
			initSearchView();
			break;
		}
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			hotCityGrid.setNumColumns(8);
		} else {
			hotCityGrid.setNumColumns(4);
		}
		// Get location helper instance
		locationHelper = Source.getLocationInstance(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCanceledOnTouchOutside(true);
	}
	//本地预置城市搜索及热门城市的初始化
	private void initHotCityView()
	{
		//输入框为空是时显示热门城市GridView
		hotCityContainer.setVisibility(View.VISIBLE);
		//搜索结果ListView
		searchResultList.setVisibility(View.GONE);
		//搜索结果选项点击
		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The position indexes presetCities. searchPresetCities replaces that list and the
				// adapter together, so the two stay in step.
				PresetCity presetCity = presetCities.get(position);
				String serverId = presetCity.getmCityServerId();
				String cityName = presetCity.getmCityName();
				int timeZone = presetCity.getmTimeZone();
				addCity(serverId, cityName, timeZone);
			}});
		//显示热门城市信息
		hotCities = CityApi.getHotCityList(this);
		hotCityAdapter = new HotCityAdapter(this, hotCities);
		hotCityGrid.setAdapter(hotCityAdapter);
		//热门城市点击响应添加
		hotCityGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				HotCity hotCity = hotCities.get(position);
				String serverId = hotCity.getmCityServerId();
				String cityName = hotCity.getmCityName();
				int timeZone = hotCity.getmTimeZone();
				addCity(serverId, cityName, timeZone);
			}});
		searchButton.setVisibility(View.GONE);
		cityInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Trimming makes input of only spaces count as empty. For example, "  " shows the
				// hot grid again.
				int cityNameLen = cityInput.getText().toString().trim().length();
				if (cityNameLen <= 0) {
					searchResultList.setVisibility(View.GONE);
					hotCityContainer.setVisibility(View.VISIBLE);
				}else{
					searchResultList.setVisibility(View.VISIBLE);
					hotCityContainer.setVisibility(View.GONE);
					searchPresetCities();
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	//在线搜索城市的初始化
	private void initSearchView()
	{
		hotCityContainer.setVisibility(View.GONE);
		searchResultList.setVisibility(View.VISIBLE);
		searchButton.setOnClickListener(this);
		searchButton.setVisibility(View.GONE);
		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				ServerCity city = serverCities.get(position);
				String serverId = city.getmCityServerId();
				String cityName = city.getmCityName();
				int timeZone = city.getmTimeZone();
				addCity(serverId, cityName, timeZone);
			}});
		cityInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				int cityNameLen = cityInput.getText().toString().trim().length();
				if (cityNameLen <= 0) {
					searchButton.setVisibility(View.GONE);
				}else{
					searchButton.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btSearch: {
			String cityInputString = cityInput.getText().toString().trim();
			if (!TextUtils.isEmpty(cityInputString)) {
				if (onlineSearchTask != null) {
					onlineSearchTask.cancel(true);
					onlineSearchTask = null;
				}
				onlineSearchTask = new OnlineSearchTask();
				onlineSearchTask.execute(cityInputString);
			}else{
				SmplToast.show(this, getString(R.string.input_city_name));
			}
			break;
		}
		case R.id.btLocationCity:
			locate();
			break;
		default:
			break;
		}
	}
	/**
	 * Needs network access first. In source type 1, a disabled network location provider gives a
	 * failure toast and opens the system location settings instead of locating. Type 0 goes
	 * straight to requestLocation. An IllegalArgumentException or SecurityException from the
	 * provider check is printed and swallowed, and no dialog is shown.
	 */
	private void locate() {
		if (!HttpHelper.netable(this)) {	// check network
			SmplToast.show(this, getString(R.string.netErrorMsg));
			return;
		}
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			boolean isNetWorkOpen = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (!isNetWorkOpen && (1 == WeatherConfig.getWeatherSourceType(this))) {
				SmplToast.show(this, getString(R.string.locate_failed));
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(intent);
			} else {
				requestLocation();
			}
		}catch (IllegalArgumentException ex){
			ex.printStackTrace();
		}catch (SecurityException ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The dialog is shown before the listener is registered. locationListener acts only while the
	 * dialog is showing, so dismissing it by touching outside makes later fixes be ignored.
	 */
	private void requestLocation() {
		progressDialog.setMessage(getString(R.string.locating));
		progressDialog.setCanceledOnTouchOutside(true);
		progressDialog.show();
		try {
			locationHelper.requestLocationUpdates(locationListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 取消定位监听并隐藏progressDialog
	 */
	private void stopLocating() {
		// Always cancels the location request, but dismisses the dialog only while the activity is
		// not finishing.
		locationHelper.cancleRequest();
		if (AddCityListActivity.this != null && !AddCityListActivity.this.isFinishing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * On a fix while the dialog is showing, it stops further updates and passes the coordinates to
	 * LocateTask as strings, which doInBackground parses back into doubles. A failure stops
	 * locating and hides the dialog.
	 */
	private HabitLocationListener locationListener = new HabitLocationListener() {
		@Override
		public void onLocationChanged(double latitude, double longitude) {
			Logging.d("AddCityListActivity onLocationChanged() -->latitude:" + latitude + ", longitude:" + longitude);
			if (true == progressDialog.isShowing()) {
				locationHelper.cancleRequest();
				locateTask = new LocateTask();
				locateTask.execute(String.valueOf(latitude), String.valueOf(longitude));
			}
		}
		@Override
		public void onLocationFail() {
			Logging.d("AddCityListActivity onLocationFail()");
			stopLocating();
		}
	};
	/**
	 * 初始化定位城市信息
	 */
	private void initLocationCity(){
		// The hint shows the city found by the last locate. INVISIBLE rather than GONE keeps its
		// space in the layout.
		AddedCity city = CityApi.getLocationCity(this);
		locationButton.setText(getString(R.string.locate));
		if (null != city) {
			locationHint.setVisibility(View.VISIBLE);
			locationHint.setText(
					getString(R.string.last_locate) + city.getmCityName());
		}else{
			locationHint.setVisibility(View.INVISIBLE);
		}
		//使用hashMap使后续判断可行，当输入相同城市名称是给出提示
		unLocatedCities = CityApi.getUnLocationCity(this);
	}
	/**
	 * 往数据库中添加城市
	 * @param serverId
	 * @param name
	 * @param timeZone
	 */
	private void addCity(String serverId, String name, int timeZone){
		if (unLocatedCities.containsKey(serverId)){
			SmplToast.show(this, getString(R.string.city_repeat));
			return;
		}
		long id = CityApi.addNormalCity(this, serverId, name, null, timeZone);
		if (id > 0) {
			SmplToast.show(this, getString(R.string.city_added) + name);
			Intent intent = new Intent();
			intent.putExtra("_id", id);
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		} else {
			SmplToast.show(this, getString(R.string.add_failed));
		}
	}
	private void searchPresetCities(){
		// 清空数据源
		presetCities.clear();
		String cityName = cityInput.getText().toString().trim();
		// For single quotation in city names. eg:Xi'an
		cityName = cityName.replace("'", "''");
		presetCities = CityApi.searchPresetCity(this, cityName);
		PresetCityAdapter adapter = new PresetCityAdapter(AddCityListActivity.this, presetCities);
		searchResultList.setAdapter(adapter);
	}
	/**
	 * 搜索城市列表Adapter
	 */
	private class ServerCityAdapter extends BaseAdapter {
		private List<ServerCity> serverCities;
		private LayoutInflater inflater;
		private Context context;
		public ServerCityAdapter(Context context, List<ServerCity> cityList) {
			inflater = LayoutInflater.from(context);
			this.serverCities = cityList;
			this.context = context;
		}
		@Override
		public int getCount() {
			return serverCities.size();
		}
		@Override
		public Object getItem(int position) {
			return serverCities.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = inflater.inflate(R.layout.simple_list_item_2, null);
			}
			TextView text1 = (TextView)convertView.findViewById(R.id.text1);
			TextView text2 = (TextView)convertView.findViewById(R.id.text2);
			ImageView isAdded = (ImageView)convertView.findViewById(R.id.isAdded);
			ServerCity city = serverCities.get(position);
			text1.setText(city.getmCityName());
			text2.setText(city.getmCityDescriptor());
			if (unLocatedCities != null
					&& unLocatedCities.containsKey(city.getmCityServerId())) {
				isAdded.setVisibility(View.VISIBLE);
			} else {
				isAdded.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	/**
	 * 搜索城市类
	 */
	private class OnlineSearchTask extends AsyncTask<String, Integer, Boolean> {
		private ArrayList<ServerCity> searchedCities;
		@Override
		protected Boolean doInBackground(String... params) {
			String cityNametocity = params[0];
			try {
				searchedCities = CityApi.searchCityByWeb(AddCityListActivity.this, cityNametocity);
			} catch (Exception e) {
				Logging.d("CityListFragment OnlineSearchTask error", e);
				return false;
			}
			return true;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage(getString(R.string.searching));
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.show();
		}
		@Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (result && searchedCities != null && searchedCities.size() != 0) {
				serverCities = searchedCities;
				ServerCityAdapter adapter = new ServerCityAdapter(AddCityListActivity.this, searchedCities);
				searchResultList.setAdapter(adapter);
				super.onPostExecute(result);
			} else {
				SmplToast.show(AddCityListActivity.this, getString(R.string.search_failed));
			}
		}
	}
	/**
	 * 根据定位得到的经纬度，取得城市列表
	 */
	private class LocateTask extends AsyncTask<String, Integer, Boolean>{
		private ArrayList<ServerCity> locatedCities;
		@Override
		protected Boolean doInBackground(String... params) {
			double latitude = Double.parseDouble(params[0]);
			double longitude = Double.parseDouble(params[1]);
			try {
				Source source = Source.getSourceInstance(AddCityListActivity.this);
				//根据经纬度得到经纬度相关地区的信息（ServerCity）
				locatedCities = source.getLocateInfoByLongLati(AddCityListActivity.this, latitude, longitude);
			} catch (Exception e) {
				Logging.d("OnlineSearchActivity SearchTask error", e);
				return false;
			}
			return true;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// Only the first located city is used. If its server id equals that of the stored
			// location city, locate_unchanged is shown and no dialog opens. Otherwise OK stores it
			// through addUpdateLocationCity, returns its id as "_id" and finishes, while cancel
			// only closes the dialog.
			progressDialog.dismiss();
			if (result && locatedCities != null && locatedCities.size() != 0) {
				final ServerCity updateCity = locatedCities.get(0);
				AddedCity addedCity = CityApi.getLocationCity(AddCityListActivity.this);
				if (addedCity != null) {
					if (updateCity.getmCityServerId().equals(addedCity.getmCityServerId())) {
						SmplToast.show(AddCityListActivity.this,
								getString(R.string.locate_unchanged));
						return;
					}
				}
				alertDialog = new AlertDialog.Builder(AddCityListActivity.this).create();
				alertDialog.setMessage(getString(R.string.locate_tip, updateCity.getmCityName()));
				alertDialog.setButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						long id = CityApi.addUpdateLocationCity(AddCityListActivity.this, updateCity.getmCityServerId(),
								updateCity.getmCityName(), null, updateCity.getmTimeZone());
						alertDialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra("_id", id);
						AddCityListActivity.this.setResult(Activity.RESULT_OK, intent);
						AddCityListActivity.this.finish();
					}
				});
				alertDialog.setButton2(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						alertDialog.dismiss();
					}});
				alertDialog.show();
				super.onPostExecute(result);
			} else {
				SmplToast.show(AddCityListActivity.this, getString(R.string.search_failed));
			}
		}
	}
	
	/**
	 * Inflates a new row on every call, so isAdded keeps its layout default unless the city is in
	 * unLocatedCities. getItemId always returns 0, so clicks rely on the position alone.
	 */
	private class PresetCityAdapter extends BaseAdapter{
		private List<PresetCity> presetCities;
		private LayoutInflater inflater;
		public PresetCityAdapter(Activity context, List<PresetCity> listData){
			inflater = context.getLayoutInflater();
			presetCities= listData;
		}
		@Override
		public int getCount() {
			return presetCities.size();
		}
		@Override
		public Object getItem(int arg0) {
			return presetCities.get(arg0);
		}
		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		@Override
		public View getView(int position, View arg1, ViewGroup arg2) {
			View view = inflater.inflate(R.layout.simple_list_item_1, null);
			ImageView isAdded = (ImageView)view.findViewById(R.id.isAdded);
			TextView textTv = (TextView)view.findViewById(R.id.text);
			textTv.setVisibility(View.VISIBLE);
			PresetCity presetCity = presetCities.get(position);
			boolean isLocationExist = unLocatedCities.containsKey(presetCity.getmCityServerId());
			if(isLocationExist){
				isAdded.setVisibility(View.VISIBLE);
			}
			textTv.setText(presetCity.getmCityName());
			return view;
		}
	}
	/**
	 * 暂停时关闭提示框
	 */
	@Override
	public void onPause(){
		super.onPause();
		if(null != alertDialog){
			if (alertDialog.isShowing())
				alertDialog.dismiss();
		}
	}
	/**
	 * Inflates a new cell on every call. An added city gets the theme_color background and any
	 * other city a transparent one.
	 */
	private class HotCityAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		ArrayList<HotCity> hotCities;
		public HotCityAdapter(Context context, ArrayList<HotCity> hotCityList){
			inflater = LayoutInflater.from(context);
			hotCities = hotCityList;
		}
		@Override
		public int getCount() {
			return hotCities.size();
		}

		@Override
		public Object getItem(int position) {
			return hotCities.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup par) {
			View view = inflater.inflate(R.layout.hot_city_item, null);
			
			HotCity hotCity = hotCities.get(position);
			TextView nameTextView = (TextView)view.findViewById(R.id.hotCityName);
			nameTextView.setText(hotCity.getmCityName());
			if (unLocatedCities != null
					&& unLocatedCities.containsKey(hotCity.getmCityServerId())) {
				//已添加的城市使用主题色背景
				nameTextView.setBackgroundResource(R.color.theme_color);
			}
			else{
				nameTextView.setBackgroundResource(android.R.color.transparent);
			}
			return view;
		}
		
	}
}
