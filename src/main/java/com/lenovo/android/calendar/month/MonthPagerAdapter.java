/*
 * Builds the month pages of a DirectionalViewPager, one MonthView per position, and tracks which
 * page is primary. When the primary page changes, it asks the owning MonthWeekFragment to reload
 * events and select that month. The fragment then sends event counts and the selected Julian day
 * back through setEvents and setSelectedDay. These update the current page and reset the page it
 * replaced.
 */
package com.lenovo.android.calendar.month;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.android.calendar.extensions.PreferenceUtil;

public class MonthPagerAdapter extends PagerAdapter {
	MonthWeekFragment fragment;

	public MonthPagerAdapter(Context context,
			MonthWeekFragment fragment) {
		super();
		this.fragment = fragment;
		this.context = context;
	}

	@Override
	public int getCount() {
		return 816;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == (View) arg1;
	}

	MonthView currentMonthView;
	MonthView previousMonthView;

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Log.d("MonthPageAdapter", "cr1--instantiateItem: " + position);
		MonthView view = new MonthView(context);
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(layoutParams);

		view.setClickable(true);
		view.setOnDayClickListener(fragment);

		Time selectedDay = fragment.getSelectedDay();
		// Only the selected day's timezone is used. The month fields start from the constructor's
		// January 1970, so position counts months from then and normalize rolls the count into
		// years. For example, position 14 gives month 14, which becomes March 1971, day 1.
		Time time = new Time(selectedDay.timezone);
		time.month += position;
		time.monthDay = 1;
		time.normalize(true);

		int firstDayOfWeek = PreferenceUtil.getFirstDayOfWeek(context);
		boolean showWeekNumber = PreferenceUtil.getShowWeekNumber(context);
		int currentFirstDay = Time.getJulianDay(time.toMillis(true),
				time.gmtoff);
		int firstWeek = PreferenceUtil.getWeeksSinceEpoch(currentFirstDay, firstDayOfWeek);
		int julianMonday = PreferenceUtil.getJulianMonday(firstWeek);

		// The selected-day argument is -1, the same value setSelectedDay gives the page that stops
		// being primary.
		view.setWeekParams(currentFirstDay, -1, showWeekNumber, julianMonday,
				firstDayOfWeek, time.timezone);

		((DirectionalViewPager) container).addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.d("MonthPageAdapter", "cr1--destroyItem: " + position);
		((DirectionalViewPager) container).removeView((View) object);
	}

	private Context context;

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// The pager calls this repeatedly for the same page, so the work runs only on a real
		// change. currentMonthView must be updated before loadEvents, because loadEvents reads its
		// first and last Julian day.
		if (currentMonthView != object) {
			Log.d("MonthPageAdapter", "cr1--setPrimaryItem: " + position);
			previousMonthView = currentMonthView;
			currentMonthView = (MonthView) object;
			fragment.loadEvents();
			fragment.selectMonth(position);
		}
	}

	public void setEvents(SparseIntArray events) {
		if (currentMonthView != null)
			currentMonthView.setEvents(events);
		if (previousMonthView != null)
			previousMonthView.clearEvents();
	}
	public void setSelectedDay(int selectDay){
		if (currentMonthView != null)
			currentMonthView.setSelectedDay(selectDay);
		if (previousMonthView != null)
			previousMonthView.setSelectedDay(-1);
	}
	/**
	 * Returns -1 until a page has become primary, and loadEvents passes that straight to the
	 * loader.
	 */
	public int getFirstJulianDay() {
		return currentMonthView != null ? currentMonthView.getFirstJulianDay() : -1;
	}

	public int getLastJulianDay() {
		return currentMonthView != null ? currentMonthView.getLastJulianDay() : -1;
	}

}
