/*
 * Shows one weather page per visible city in a horizontally paged ScrollLayout, drawn over a
 * full-screen background. onCreate registers a broadcast receiver and marks the city list for
 * loading. onResume rebuilds the pages when a reload is pending, and otherwise only returns to the
 * saved page. loadCities fills cities and pages in the same order, so an index in one list always
 * refers to the same city in the other. The background image shows the current page's picture.
 * During a drag, the handler puts the neighbouring page's picture on the layout behind it and
 * fades the image by how far the drag has gone.
 */
package com.lenovo.android.calendar.weather;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.weather.ui.CityListActivity;
import com.lenovo.android.calendar.weather.ui.ScrollLayout;
import com.lenovo.weather.api.CityApi;
import com.lenovo.weather.data.AddedCity;

import java.util.ArrayList;

public class WeatherDetailActivity extends Activity implements MainWeatherInfoView.OnUpdateStatusChangeListener {

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	class CityChangeReceiver extends BroadcastReceiver {

		Context context;

		public CityChangeReceiver(Context context) {
			this.context = context;
		}

		public void register() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.lenovo.weather.action.CITY_CHANGE");
			filter.addAction("com.lenovo.weather.action.DEF_CITY_CHANGE");
			filter.addAction("com.lenovo.weather.action.FORCAST_UPDATE");
			filter.addAction("com.lenovo.weather.action.LOCATION_CITY_CHANGE");
			filter.addAction("com.lenovo.weather.action.TEMPERATURE_UNIT_CHANGE");
			filter.addAction("com.lenovo.weather.action.CURRENT_CONDITIONS_UPDATE");
			context.registerReceiver(this, filter);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Changes to the city list only set needReload. The pages are rebuilt at the next
			// onResume.
			if ("com.lenovo.weather.action.CITY_CHANGE".equals(action) || "com.lenovo.weather.action.DEF_CITY_CHANGE".equals(action)
					|| "com.lenovo.weather.action.LOCATION_CITY_CHANGE".equals(action)) {
				needReload = true;
			} else if ("com.lenovo.weather.action.FORCAST_UPDATE".equals(action) || "com.lenovo.weather.action.CURRENT_CONDITIONS_UPDATE".equals(action)) {
				// A data update refreshes every page whose city has the matching server id. The
				// background changes only if that page is the one on screen.
				String serverCityId = intent.getStringExtra("cityServerId");
				for (int i = 0; i < pages.size(); i++) {
					AddedCity cityItem = cities.get(i);
					if (cityItem.getmCityServerId().equals(serverCityId)) {
						pages.get(i).view.notifyRefresh();
						if (i == currentIndex) {
							backgroundImage.setImageResource(pages.get(currentIndex).view.updateHeader());
						}
					}
				}
			} else if ("com.lenovo.weather.action.TEMPERATURE_UNIT_CHANGE".equals(action)) {
				// A change of temperature unit refreshes every page.
				for (int i = 0; i < pages.size(); i++) {
					
					pages.get(i).view.notifyRefresh();
				}
			}
		}
	}

	public class CityPage {
		public MainWeatherInfoView view;
		public int index;

		public CityPage(MainWeatherInfoView subView, int subIndex) {
			view = subView;
			index = subIndex;
		}
	}

	// 城市页面的持有类列表，每项拥有view和index
	private ArrayList<CityPage> pages = new ArrayList<CityPage>();
	// ScrollView
	private ScrollLayout scrollLayout;

	// 当前ShowindIndex
	private int currentIndex;

	private FrameLayout backgroundLayout;
	// 背景图片
	private ImageView backgroundImage;

	// 数据库查询到的城市列表
	private ArrayList<AddedCity> cities;

	// 城市增加，切换的监听器
	private CityChangeReceiver cityReceiver;
	// 是否重新加载城市列表
	private boolean needReload;
	// The city tapped in CityListActivity, shown first on the first load.
	private String shownCityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_detail_activity);
		backgroundLayout = (FrameLayout) findViewById(R.id.ivWeatherBg1);
		backgroundImage = (ImageView) findViewById(R.id.ivWeatherBg2);
		cityReceiver = new CityChangeReceiver(this);
		cityReceiver.register();
		needReload = true;
		// The city to show first is read from the intent only on a fresh start. After the activity
		// is recreated, the saved currentIndex is used instead.
		if (savedInstanceState == null) {
			shownCityId = getIntent().getStringExtra("cityServerId");
		}
		scrollLayout = (ScrollLayout) findViewById(R.id.scrollLayout);
		scrollLayout.setOnViewChangeListener(new ScrollLayout.OnViewChangeListener() {

			@Override
			public void onScreenChanged(int screen) {
				showPage(screen);
			}
		});
		// The scroll layout reports drag progress through this handler, using message 0 to
		// cross-fade and message 1 to restore full opacity.
		scrollLayout.setHandler(handler);

		ImageButton btn_select_city = (ImageButton) findViewById(R.id.btn_select_city);
		btn_select_city.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(WeatherDetailActivity.this, CityListActivity.class);
				startActivity(intent);

			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentIndex", currentIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs before onResume, so loadCities positions the pages at the restored index,
		// reset to 0 if it is now out of range.
		currentIndex = savedInstanceState.getInt("currentIndex");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (true == needReload) {
			loadCities();
		} else {
			scrollLayout.setToScreen(currentIndex);
		}
	}

	@Override
	public void onUpdateStatusChanged(int cityIndex, int msg, boolean isUpdateSuccess) {
		// Only status code 4 for the page on screen updates the background. Every other code is
		// ignored.
		if (cityIndex == currentIndex) {
			switch (msg) {
			case 4:
				backgroundImage.setImageResource(pages.get(currentIndex).view.updateHeader());
				break;
			default:
				break;
			}
		}

	}

	private void showPage(int page) {
		// A negative page, or the page already shown, is ignored. Any pending cross-fade is
		// dropped so that it cannot act after the switch.
		if (page >= 0 && currentIndex != page) {
			handler.removeMessages(0);
			currentIndex = page;
			backgroundImage.setImageResource(pages.get(currentIndex).view.updateHeader());
			backgroundImage.setAlpha(255);
		}
	}

	// 加载城市列表
	private void loadCities() {
		// 操作数据库获取，
		needReload = false;
		scrollLayout.removeAllViews();
		pages.clear();
		cities = CityApi.getAllVisibleCity(WeatherDetailActivity.this);
		// With no cities, the layout and pages stay empty and the background is left unchanged.
		if (null != cities && cities.size() > 0) {
			// 当前定位城市排到第一位
			for(int i = 0; i < cities.size(); i++){
				AddedCity cityInfo = cities.get(i);
				if(cityInfo.getmType() == 1){
					cities.remove(i);
					cities.add(0, cityInfo);
					break;
				}
			}
			for (int i = 0; i < cities.size(); i++) {
				AddedCity cityItem = cities.get(i);
				// The matching city sets currentIndex once. shownCityId is then cleared so that
				// later reloads keep the page the user is on.
				if (cityItem.getmCityServerId().equals(shownCityId)) {
					currentIndex = i;
					shownCityId = null;
				}
				MainWeatherInfoView subView = new MainWeatherInfoView(this, cityItem, i);
				subView.setOnUpdateStatusChangeListener(this);
				scrollLayout.addView(subView);
				pages.add(new CityPage(subView, i));
			}
			// 当前索引超出页数时回到第一页
			if(currentIndex >= pages.size()){
				currentIndex = 0;				
			}
			if (pages.size() > 0){
				backgroundImage.setImageResource(pages.get(currentIndex).view.updateHeader());
				backgroundImage.setAlpha(255);
			}
			scrollLayout.setToScreen(currentIndex);
		}

	}

	@Override
	protected void onDestroy() {
		// The receiver is unregistered before super.onDestroy runs.
		unregisterReceiver(cityReceiver);
		super.onDestroy();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// 切换背景图
				handler.removeMessages(0);
				if (pages.size() > 1) {
					// Example: with width 1080 and currentIndex 2, current is 2160. A scroll of
					// 1900 gives dalta = 255 * 260 / 1080 = 61, so the image alpha becomes 194 and
					// the picture of page 1 shows through from behind.
					int scroll = scrollLayout.getScrollX();
					int current = scrollLayout.getLayoutWidth() * currentIndex;

					if (scroll < current) {
						// 向右拖动
						if (scroll > 0) {
							int dalta = 255 * (current - scroll) / scrollLayout.getLayoutWidth();
							backgroundLayout.setBackgroundResource(pages.get(currentIndex - 1).view.updateHeader());
							backgroundImage.setAlpha(255-dalta);
					        CustomToast.announceToAccessibility(WeatherDetailActivity.this, cities.get(currentIndex -1).getmCityName());
						}
					} else {
						// 向左拖动
						if (currentIndex + 1 < pages.size()) {
							int dalta = 255 * (scroll - current) / scrollLayout.getLayoutWidth();
							backgroundLayout.setBackgroundResource(pages.get(currentIndex + 1).view.updateHeader());
							backgroundImage.setAlpha(255-dalta);
					        CustomToast.announceToAccessibility(WeatherDetailActivity.this, cities.get(currentIndex + 1).getmCityName());
						}
					}
				}

				break;
			case 1:
				// 切换另一边背景到正合的地方
				if (pages.size() > 1) {
					backgroundImage.setAlpha(255);
				}
				break;
			default:
				break;
			}
		}

	};
}
