/*
 * Shows one selected day three ways: a week strip, a paged month grid and a DayDetailFragment in
 * list_frame, with the week and month views sliding against each other. The selectedDay Time is
 * the shared state, and MonthPagerAdapter reads its timezone when it builds pages. Paging works as
 * a loop: the adapter's setPrimaryItem calls loadEvents and selectMonth, the loader returns
 * per-day counts to onLoadFinished, and that pushes them into the adapter and redraws through
 * refreshView. Day clicks and month changes are broadcast through EventController. Lifecycle order
 * matters: onAttach supplies offsets used in onCreateView, and onActivityCreated installs the
 * adapter that later methods dereference.
 */
package com.lenovo.android.calendar.month;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.android.calendar.EventController;
import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.day.DayDetailFragment;
import com.lenovo.android.calendar.extensions.LunarCalendarUtil;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

public class MonthWeekFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<SparseIntArray>, EventController.EventListener,
		DirectionalViewPager.OnPageChangeListener,
		SlidingPaneLayout.PanelSlideListener,
		WeekView.OnDayClickListener {
	private static final String TAG = "MonthAndWeekFragment";

	// 屏幕顶部的周日周六栏
	private ViewGroup dayNamesRow;
	private String[] dayNames;
	private int firstDayOfWeek;
	// 月视图
	private DirectionalViewPager monthPager;
	// 默认选中的天
	private Time selectedDay = new Time();
	/**
	 * These pixel sizes are read in onAttach and given to the sliding layout in onCreateView, so
	 * onAttach must run first. onPanelSlide also shifts the week view by weekOffset.
	 */
	private int weekOffset;
	private int monthOffset;

	public MonthWeekFragment() {
		setSelectedMillis(System.currentTimeMillis());
	}

	public static MonthWeekFragment newInstance(long time) {
		MonthWeekFragment fragment = new MonthWeekFragment();
		Bundle args = new Bundle();
		args.putLong("time", time);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			long time = bundle.getLong("time", 0L);
			if (time != 0L)
				setSelectedMillis(time);
		}
		super.onCreate(savedInstanceState);
	}

	private boolean showWeekNumber = false;
	private Context appContext;
	private int saturdayColor = 0;
	private int sundayColor = 0;
	private int weekdayColor = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		appContext = activity.getApplicationContext();
		Resources res = activity.getResources();
		saturdayColor = res.getColor(R.color.theme_color);
		sundayColor = res.getColor(R.color.theme_color);
		weekdayColor = res.getColor(R.color.month_day_names_color);
		monthOffset = res.getDimensionPixelSize(R.dimen.monthview_offset);
		weekOffset = res.getDimensionPixelSize(R.dimen.weekview_offset);
	}

	@Override
	public void onDetach() {
		// Removes the listener registered under the same id in onActivityCreated.
		controller.deregisterEventListener(Integer.valueOf(R.id.list_frame));
		super.onDetach();
	}

	EventController controller;
	private WeekView weekView;
	private SlidingPaneLayout slidingLayout;
	private boolean isEventFilterOn;

	@Override
	public void onResume() {
		super.onResume();
		// Preferences are reread on every resume so changes made elsewhere take effect.
		// refreshView is called last because it does nothing until isResumed is true, which
		// super.onResume has just made so.
		firstDayOfWeek = PreferenceUtil.getFirstDayOfWeek(appContext);
		showWeekNumber = PreferenceUtil.getShowWeekNumber(appContext);
		isEventFilterOn = PreferenceUtil.isEventFilterOn(appContext);
		LunarCalendarUtil.reset();
		weekView.refresh();
		refreshDayNames();
		refreshView();
	}

	private void refreshDayNames() {
		TextView v_wk = (TextView) dayNamesRow.findViewById(R.id.wk_label);
		if (showWeekNumber) {
			v_wk.setVisibility(View.VISIBLE);
		} else {
			v_wk.setVisibility(View.GONE);
		}
		// Children 1 to 7 of the row get labels, with child i showing dayNames[(offset + i) % 7].
		// With firstDayOfWeek 0, the offset is -1, so child 1 shows index 0 and child 7 shows
		// index 6. With firstDayOfWeek 1, child 1 shows index 1 and child 7 shows index 0.
		int offset = (firstDayOfWeek - 1);
		for (int i = 1; i < 8; i++) {
			TextView label = (TextView) dayNamesRow.getChildAt(i);
			int index = (offset + i) % 7;
			label.setText(dayNames[index]);
			label.setVisibility(View.VISIBLE);
			// loadDayNames fills index 0 from day 1 and index 6 from day 7, so these two branches
			// colour the Saturday and Sunday labels.
			if (index == 6) {
				label.setTextColor(saturdayColor);
			} else if (index == 0) {
				label.setTextColor(sundayColor);
			} else {
				label.setTextColor(weekdayColor);
			}
		}
		dayNamesRow.invalidate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.full_week, container, false);
		dayNamesRow = (ViewGroup) v.findViewById(R.id.day_names);
		// 周视图
		weekView = (WeekView) v.findViewById(R.id.main_week);
		slidingLayout = (SlidingPaneLayout) v.findViewById(R.id.sliding_layout);
		weekView.setClickable(true);
		weekView.setOnDayClickListener(this);

		monthPager = (DirectionalViewPager) v.findViewById(R.id.main_month);
		monthPager.setOnPageChangeListener(this);

		// Uses the offsets from onAttach, which runs before this method.
		slidingLayout.setPanelExpandedOffset(weekOffset);
		slidingLayout.setPanelCollapsedOffset(monthOffset);
		slidingLayout.setEnableDragViewTouchEvents(true);
		slidingLayout.setPanelSlideListener(this);

		return v;
	}

	private DayDetailFragment dayFragment;
	private MonthPagerAdapter pagerAdapter;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A saved selection takes precedence over the argument read in onCreate. -1 marks a key
		// that is absent.
		if (savedInstanceState != null) {
			Log.d(TAG, "get select day from savedInstanceState");
			long time = savedInstanceState.getLong("selectDay", -1);
			if (time != -1)
				setSelectedMillis(time);
		}
		loadDayNames();
		controller = EventController.getInstance(getActivity());
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment restored = getFragmentManager().findFragmentById(R.id.list_frame);
		// After recreation, the fragment manager may already hold the detail fragment, so it is
		// reused and only a newly built one is added. This keeps a second copy out of list_frame.
		dayFragment = restored instanceof DayDetailFragment ? (DayDetailFragment) restored
				: DayDetailFragment.newInstance(selectedDay
				.toMillis(true));
		if (dayFragment != null) {
			controller.registerEventListener(R.id.list_frame, dayFragment);
			if (dayFragment != restored)
				ft.add(R.id.list_frame, dayFragment);
		}
		ft.commit();
		pagerAdapter = new MonthPagerAdapter(appContext,
						this);
		monthPager.setAdapter(pagerAdapter);
	}

	@Override
	public void onDestroy() {
		monthPager.setOnPageChangeListener(null);
		slidingLayout.setPanelSlideListener(null);
		// The loader is destroyed before the adapter is cleared, so onLoadFinished, which uses
		// pagerAdapter, cannot run against the cleared field.
		getLoaderManager().destroyLoader(EVENT_LOAD);
		pagerAdapter = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("selectDay", selectedDay.toMillis(true));
		super.onSaveInstanceState(outState);

	}

	public Time getSelectedDay() {
		return selectedDay;
	}

	public void setSelectedDay2(Time time) {
		// Copies into the existing object instead of replacing it, so the reference handed out by
		// getSelectedDay stays current.
		selectedDay.set(time);
		selectedDay.normalize(true);
	}

	public void setSelectedMillis(long time) {
		selectedDay.set(time);
		selectedDay.normalize(true);
	}

	public void refreshView() {
		// Load results can arrive while the fragment is paused, and those redraws are skipped.
		// onResume triggers a redraw again.
		if (!isResumed()) {
			Log.w(TAG, "cr1--refreshView, is not Resumed");
			return;
		}
		Log.d(TAG, "cr1--refreshView, mSelectedDay is:" + selectedDay);
		int selectedWeek = PreferenceUtil.getWeeksSinceEpoch(
				Time.getJulianDay(selectedDay.toMillis(true), selectedDay.gmtoff), firstDayOfWeek);
		int julianDay = Time.getJulianDay(selectedDay.toMillis(true), selectedDay.gmtoff);
		int julianMonday = PreferenceUtil.getJulianMonday(selectedWeek);
		weekView.setWeekParams(julianDay, julianDay, showWeekNumber, julianMonday, firstDayOfWeek, selectedDay.timezone);
		weekView.updateSize(weekView.getWidth(), weekView.getHeight());
		weekView.setSelectedDay(julianDay);
		weekView.invalidate();

		// Moves the pager to the month holding the selected day, then marks that day on the
		// primary page and clears it on the previous one.
		int monthIndex = PreferenceUtil.getMonthPosition(selectedDay, selectedDay.timezone);
		Log.d(TAG, "cr1--monthview,setCurrentItem:" + monthIndex);
		monthPager.setCurrentItem(monthIndex);
		pagerAdapter.setSelectedDay(julianDay);
		refreshMonthViews(selectedDay);
	}

	/**
	 * Reapplies the current preferences to every page the pager holds right now, while keeping
	 * each page's own first day and selected Julian day. Pages that are built later get their
	 * settings in instantiateItem instead.
	 */
	private void refreshMonthViews(Time selectedDay2) {
		Time time = new Time(selectedDay2);
		time.monthDay = 1;
		time.normalize(true);

		int firstDayOfWeek = PreferenceUtil
				.getFirstDayOfWeek(appContext);
		boolean showWeekNumber = PreferenceUtil
				.getShowWeekNumber(appContext);
		String tz = selectedDay2.timezone;

		int monthCount = monthPager.getChildCount();
		Log.d(TAG, "cr1--refreshView: " + selectedDay2 + "\ncr1--monthCount=" + monthCount);
		for (int i = 0; i < monthCount; i++) {
			MonthView view = (MonthView) monthPager.getChildAt(i);
			int selectedDay = view.getSelectedJulianDay();
			int firstDay = view.getFirstDay();
			Log.d(TAG, "cr1--firstDay: " + firstDay);
			int firstWeek = PreferenceUtil.getWeeksSinceEpoch(firstDay, firstDayOfWeek);
			int julianMonday = PreferenceUtil.getJulianMonday(
					firstWeek);
			view.setWeekParams(firstDay, selectedDay, showWeekNumber, julianMonday,
					firstDayOfWeek, tz);
			view.updateSize(view.getWidth(), view.getHeight());
			view.setSelectedDay(selectedDay);

			view.invalidate();
		}
	}

	public void loadEvents() {
		Log.d(TAG, "cr1--loadEvents");
		Bundle args = new Bundle();
		// The range comes from the adapter's primary page, or -1 for both ends if no page is
		// primary yet.
		args.putInt("first", pagerAdapter.getFirstJulianDay());
		args.putInt("last", pagerAdapter.getLastJulianDay());
		// restartLoader discards any load still running for the previous month, so only the newest
		// range reaches onLoadFinished.
		getLoaderManager().restartLoader(EVENT_LOAD, args, this);
	}

	public void selectMonth(int position) {
		Log.d(TAG, "cr1--setSelected:" + position);
		Time time = new Time(PreferenceUtil.getTimeZone(appContext));
		// Counts months from the same January 1970 base as instantiateItem, so position maps to
		// the same month. Moving to day 1 of the following month and stepping back one day gives
		// the target month's last day.
		time.month += position + 1;
		time.monthDay = 1;
		time.normalize(true);
		time.monthDay -= 1;
		time.normalize(true);

		// Clamps the day of the month to the target month. A selected 31 becomes 30 in a 30-day
		// month, while a selected 15 stays 15.
		int min = Math.min(selectedDay.monthDay, time.monthDay);
		time.monthDay = min;
		time.normalize(true);
		setSelectedDay2(time);

		int julianDay = Time.getJulianDay(selectedDay.toMillis(true), selectedDay.gmtoff);
		pagerAdapter.setSelectedDay(julianDay);
		// Broadcasts the new day with the same event type that onDayClick uses.
		controller.sendEvent(this, 32L, time, null, time,
				-1L, 0L, null, null);
	}

	public void goToDay(Time time) {
		Log.d(TAG, "cr1--goto:" + time);
		setSelectedDay2(time);
		refreshView();
		if (dayFragment != null)
			dayFragment.goToTime(time);
	}

	protected void loadDayNames() {
		dayNames = new String[7];
		for (int i = 1; i <= 7; ++i) {
			dayNames[i - 1] = DateUtils.getDayOfWeekString(i,
					DateUtils.LENGTH_SHORT).toUpperCase();
		}
	}

	public void onEventsChanged() {
		loadEvents();
	}

	@Override
	public long getEventType() {
		return 128L;
	}

	@Override
	public void onEventMessage(EventController.EventInfo object) {
		// Reacts only to the type it reports from getEventType, and reloads the current month's
		// counts.
		if (object.eventType == 128L) {
			onEventsChanged();
		}
	}

	@Override
	public void onPageSelected(int index) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	private static final int EVENT_LOAD = 0;

	@Override
	public Loader<SparseIntArray> onCreateLoader(int id,
			Bundle args) {
		int firstDay = args.getInt("first", -1);
		int lastDay = args.getInt("last", -1);
		Time time = new Time(PreferenceUtil.getTimeZone(appContext));
		PreferenceUtil.setJulianDay(time, firstDay);
		long first = time.toMillis(true);
		// The end instant is the start of the day after lastDay, so the span includes the whole of
		// the last day. For example, days 10 to 20 run from the start of day 10 to the start of
		// day 21.
		PreferenceUtil.setJulianDay(time, lastDay + 1);
		long last = time.toMillis(true);
		MonthEventLoader loader = new MonthEventLoader(getActivity(),
				firstDay, lastDay, first, last,
				isEventFilterOn);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<SparseIntArray> loader,
			SparseIntArray data) {
		Log.d(TAG, "cr1--onLoadFinished:" + data.size());
		// The counts go to the primary page, and the page it replaced is cleared.
		pagerAdapter.setEvents(data);
		refreshView();
	}

	@Override
	public void onLoaderReset(Loader<SparseIntArray> loader) {

	}

	@Override
	public void onPanelSlide(View panel, float offset) {
		weekView.setVisibility(View.VISIBLE);
		monthPager.setAlpha(offset);
		// Maps the slide offset linearly: at offset 0 the month pager is transparent at 0.9 scale
		// and the week strip is not shifted. At offset 1 the pager is opaque at full size and the
		// week strip has moved up by weekOffset.
		float scale = 0.1f * offset + 0.9f;
		monthPager.setScaleX(scale);
		monthPager.setScaleY(scale);
		float translationY = -weekOffset * offset;
		weekView.setTranslationY(translationY);
	}

	@Override
	public void onPanelOpened(View panel) {
		AnalyticsTracker.getInstance().trackEvent("MonthView","slide_week_to_month", null,-1);
		// The week strip is hidden once the month grid is fully open, and onPanelSlide shows it
		// again when sliding starts.
		weekView.setVisibility(View.GONE);
	}

	@Override
	public void onPanelClosed(View panel) {
		AnalyticsTracker.getInstance().trackEvent("MonthView","slide_month_to_week", null,-1);
		// Notifies the listener only if one has been set on this fragment.
		if (weekSlideListener != null) {
			weekSlideListener.onCollapsedToWeek();
		}
	}

	@Override
	public void onPanelAnchored(View panel) {
	}

	private WeekSlideListener weekSlideListener;

	public static interface WeekSlideListener {
		public void onCollapsedToWeek();
	}

	@Override
	public void onDayClick(boolean isDoubleClick, int jd) {
		AnalyticsTracker.getInstance().trackEvent("MonthView","double_click_day_square", null,-1);
		Time time = new Time(PreferenceUtil.getTimeZone(appContext));
		// Converts the clicked Julian day in the timezone from preferences, not the selected day's
		// timezone.
		time.setJulianDay(jd);
		controller.sendEvent(this, 32L, time, null, time, -1L, 0L, null, null);
	}
}
