/*
 * Lets the user pick a background for a home-screen calendar widget that is being placed, then
 * saves it and asks that widget to redraw. onCreate reads the widget id from the launching intent
 * and maps the widget's provider class to a small type number. It then builds four action-bar tabs
 * that are kept in step with a ViewPager. Tapping OK stores the color for the selected tab under a
 * key that includes the type, returns the widget id as a successful result, broadcasts an update
 * and finishes. Cancel finishes without a result, and reselecting the fourth tab opens a separate
 * color screen whose result refreshes the pager.
 */
package com.lenovo.android.calendar.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.TextView;

import com.lenovo.android.calendar.R;

public class WidgetConfigurationActivity extends ActionBarActivity {

	/**
	 * Stays INVALID_APPWIDGET_ID when the launching intent carries no extras or no widget id.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/**
	 * Index derived from the provider class name (0 to 4), used both in the preference key and to
	 * choose the update broadcast; stays -1 if the provider class matches none of the names below.
	 */
	private int widgetType = -1;
	private ViewPager pager;
	private WidgetPagerAdapter pagerAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
			setContentView(R.layout.widget_config_activity);
		}

		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(this);
		AppWidgetProviderInfo appWidgetInfo = appWidgetManager
				.getAppWidgetInfo(appWidgetId);

		ComponentName componentName = appWidgetInfo.provider;
		String mInfoClass = componentName.getClassName();

		// Compares fully qualified provider class names, so renaming or moving one of these widget
		// classes needs this chain changed too.
		if (mInfoClass.equals("com.lenovo.android.calendar.widget.Calendar44Widget")) {
			widgetType = 0;
		} else if (mInfoClass
				.equals("com.lenovo.android.calendar.widget.CalendarAppWidgetProvider")) {
			widgetType = 1;
		} else if (mInfoClass
				.equals("com.lenovo.android.calendar.widget.CalendarTimeWeatherWidget")) {
			widgetType = 2;
		} else if (mInfoClass
				.equals("com.lenovo.android.calendar.widget.MonthAndWeatherWidget")) {
			widgetType = 3;
		} else if (mInfoClass
				.equals("com.lenovo.android.calendar.widget.CalendarTodoWeatherWidget")) {
			widgetType = 4;
		}

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		// Tab order fixes the positions read later: the OK handler maps 0 to light, 1 to dark, 2
		// to transparent and 3 to the custom color, and the pager pages use the same indices.
		addFirstTab();
		addSecondTab();
		addThirdTab();
		addFourthTab();

		pager = (ViewPager) findViewById(R.id.pager);

		pagerAdapter = new WidgetPagerAdapter(this, widgetType);
		pager.setAdapter(pagerAdapter);
		// Swiping selects the matching tab through PageChangeListener, while tabListener moves the
		// pager when a tab is picked, so both stay on the same index.
		pager.setOnPageChangeListener(new PageChangeListener());

		TextView clickOk = (TextView) findViewById(R.id.widget_click_ok);
		clickOk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						appWidgetId);
				// The widget host expects RESULT_OK carrying the same EXTRA_APPWIDGET_ID before it
				// adds the widget.
				setResult(RESULT_OK, resultValue);

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(WidgetConfigurationActivity.this);
				// Only used by the custom-color tab: the value already stored under the shared
				// backgroundColor key, or Integer.MIN_VALUE when none is stored.
				int color = prefs.getInt("backgroundColor",
						Integer.MIN_VALUE);
				int tabId = getSupportActionBar().getSelectedTab().getPosition();
				// The key is per widget type, e.g. widgetType 2 with the dark tab writes the dark
				// color to backgroundColor_2, so there is one stored color per widget type, not
				// per widget id.
				switch (tabId) {
				case 0:
					prefs.edit()
							.putInt(
									"backgroundColor_"
											+ widgetType,
									getResources().getColor(
											R.color.background_color_light))
							.commit();
					break;
				case 1:
					prefs.edit()
							.putInt(
									"backgroundColor_"
											+ widgetType,
									getResources().getColor(
											R.color.background_color_dark))
							.commit();
					break;
				case 2:
					prefs.edit()
							.putInt(
									"backgroundColor_"
											+ widgetType,
									getResources().getColor(
											R.color.background_color_trans))
							.commit();
					break;
				case 3:
					prefs.edit().putInt(
							"backgroundColor_" + widgetType,
							color).commit();
					break;
				default:
					break;
				}
				
				// Update the widget.
				Intent updateIntent = new Intent();
				// Picks the component and action for the redraw broadcast; with widgetType -1 no
				// case matches and the intent is sent with neither set.
				switch (widgetType) {
				case 0:
					updateIntent.setClass(WidgetConfigurationActivity.this,
							MonthAndWeatherWidget.class);
					updateIntent.setAction(WidgetIntents.getCalendar44Action());
					break;
				case 1:
					updateIntent.setClass(WidgetConfigurationActivity.this,
							CalendarTodoWeatherWidget.class);
					updateIntent.setAction(WidgetIntents.getAppWidgetAction());
					break;
				case 2:
					updateIntent.setClass(WidgetConfigurationActivity.this,
							CalendarTimeWeatherWidget.class);
					updateIntent.setAction(WidgetIntents.getTimeWeatherAction());
					break;
				case 3:
					updateIntent.setClass(WidgetConfigurationActivity.this,
							MonthAndWeatherWidget.class);
					updateIntent.setAction(WidgetIntents.getMonthWeatherAction());
					break;
				case 4:
					updateIntent.setClass(WidgetConfigurationActivity.this,
							CalendarTodoWeatherWidget.class);
					updateIntent.setAction(WidgetIntents.getTodoWeatherAction());
					break;
				}
				sendBroadcast(updateIntent);

				finish();
			}
		});

		// Finishing without setResult leaves the default RESULT_CANCELED, so the host drops the
		// pending widget.
		TextView clickCancel = (TextView) findViewById(R.id.widget_click_cancel);
		clickCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}

		});
	}

	/**
	 * Shared by all four tabs; the tab position is the link between tabs, pager pages and the
	 * color choice.
	 */
	private final ActionBar.TabListener tabListener = new ActionBar.TabListener() {

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction transaction) {
			// Only the custom-color tab reacts to a repeat tap, opening the color screen with
			// request code 1, which onActivityResult checks.
			if (tab.getPosition() == 3) {
				Intent intent = new Intent(WidgetConfigurationActivity.this,
						BackgroundTransparencyActivity.class);
				intent.setAction("com.lenovo.android.calendar.widget.more_colors");
				startActivityForResult(intent, 1);
			}
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction transaction) {
			// The null check covers the selection fired when the first tab is added in onCreate,
			// before pager is assigned.
			if (pager != null) {
				pager.setCurrentItem(tab.getPosition());
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction transaction) {
			;
		}
	};

	private void addFirstTab() {
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setTag("Tab 1");
		tab.setText(R.string.widget_config_tag1);
		tab.setTabListener(tabListener);
		getSupportActionBar().addTab(tab);
	}

	private void addSecondTab() {
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setTag("Tab 2");
		tab.setText(R.string.widget_config_tag2);
		tab.setTabListener(tabListener);
		getSupportActionBar().addTab(tab);
	}

	private void addThirdTab() {
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setTag("Tab 3");
		tab.setText(R.string.widget_config_tag3);
		tab.setTabListener(tabListener);
		getSupportActionBar().addTab(tab);
	}

	private void addFourthTab() {
		ActionBar.Tab tab = getSupportActionBar().newTab();
		tab.setTag("Tab 4");
		tab.setText(R.string.widget_config_tag4);
		tab.setTabListener(tabListener);
		getSupportActionBar().addTab(tab);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 is a custom value from the color screen; on it the adapter is told its
		// data changed so the pages are redrawn.
		if (requestCode == 1 && resultCode == 1) {
			pagerAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * pager切换监听
	 * 
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Mirrors a swipe onto the tab bar, which also keeps getSelectedTab in the OK handler
			// in line with the visible page.
			getSupportActionBar().selectTab(getSupportActionBar().getTabAt(position));
		}

	}
}
