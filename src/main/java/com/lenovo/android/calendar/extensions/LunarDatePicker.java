/*
 * Presents a Chinese lunar date on three scroll wheels and keeps the caller's Gregorian Calendar
 * in step with it. commitDate converts the calendar to a LunarDate, fills each wheel with an
 * adapter, positions it, and only then starts listening. Each onChanged call updates the shared
 * currentLunar, rebuilds the month and day wheels where the year or month changed, writes the
 * converted Gregorian date back into calendar and reports it to the listener. The month wheel has
 * 13 entries in a year with a leap month, so its item index and the lunar month number differ by
 * one once past the leap slot. The day adapter reads the inherited year, month and day fields,
 * which setToday fills with today's lunar date, to mark today's entry.
 */
package com.lenovo.android.calendar.extensions;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import antistatic.spinnerwheel.AbstractWheel;

import com.lenovo.android.calendar.R;

import java.util.Calendar;

public class LunarDatePicker extends DatePickerBase {

	/**
	 * Year shown at item 0 of the year wheel; the item index is always lunarYear minus this value.
	 */
	private int minYear;
	/**
	 * Read by the LunarMonthAdapter constructor, so updateMonthWheel sets it before creating the
	 * adapter: 13 in a year with a leap month, otherwise 12.
	 */
	private int monthCount = 12;
	/**
	 * Read by the LunarDayAdapter constructor, so updateDayWheel sets it to the length of the
	 * chosen lunar month before creating the adapter.
	 */
	private int dayCount = 29;
	private String leapPrefix;
	private String[] monthNames;
	/**
	 * Lunar date the wheels currently show; onChanged changes it in place for year and month
	 * scrolls and replaces it for day scrolls.
	 */
	LunarDate currentLunar;
	LunarCalendarUtil lunarCalendar;
	private String todayLabel;
	
	/**
	 * Uses a first year of 1969 for the year wheel.
	 */
	public LunarDatePicker(Context context, Calendar calendar, AbstractWheel yearWheel,
			AbstractWheel monthWheel, AbstractWheel dayWheel) {
		super(context, calendar, yearWheel, monthWheel, dayWheel);
		lunarCalendar = LunarCalendarUtil.getInstance(context.getApplicationContext());
		leapPrefix = context.getResources().getString(R.string.lunar_leap);
		monthNames = context.getResources().getStringArray(R.array.lunar_month_array);
		todayLabel = context.getResources().getString(R.string.today);
		minYear = 1969;
	}

	public LunarDatePicker(Context context, Calendar calendar, AbstractWheel yearWheel,
			AbstractWheel monthWheel, AbstractWheel dayWheel, int minYear) {
		super(context, calendar, yearWheel, monthWheel, dayWheel);
		lunarCalendar = LunarCalendarUtil.getInstance(context.getApplicationContext());
		leapPrefix = context.getResources().getString(R.string.lunar_leap);
		monthNames = context.getResources().getStringArray(R.array.lunar_month_array);
		todayLabel = context.getResources().getString(R.string.today);
		this.minYear = minYear;
	}

	/**
	 * Listeners are attached only after all three wheels have their adapters and positions, so
	 * currentLunar and the today fields are set before onChanged can run.
	 */
	@Override
	public void commitDate() {
		//init current date
		currentLunar = lunarCalendar.solarToLunar(calendar);
		Log.d("LunarCalendarHelper", "init lunar: " + currentLunar + "\nfrom greg: " + calendar);
		
		Calendar today = Calendar.getInstance();
		LunarDate todayLunar = lunarCalendar.solarToLunar(today);
		setToday(todayLunar.lunarYear, todayLunar.lunarMonth, todayLunar.lunarDay);
		
		LunarYearAdapter yearAdapter = new LunarYearAdapter(context);
		yearAdapter.setItemResource(R.layout.goto_picker_item);
		yearAdapter.setItemTextResource(android.R.id.text1);
		yearAdapter.setTextTypeface(Typeface.DEFAULT);
		yearWheel.setViewAdapter(yearAdapter);
		// For example, with minYear 1969 and lunar year 2015 the year wheel sits at item 46.
		int currentYear = currentLunar.lunarYear - minYear; 
		yearWheel.setCurrentItem(currentYear);

		// month type 0 marks a leap month
		boolean isLeap = (currentLunar.lunarMonthType == 0) ? true : false;
		
		//init month wheel
		int leapMonth = lunarCalendar.getLeapMonth(currentLunar.lunarYear);
		updateMonthWheel(leapMonth, currentLunar.lunarMonth, isLeap);

		//init day wheel
		updateDayWheel(currentLunar.lunarYear, currentLunar.lunarMonth, currentLunar.lunarDay, isLeap);

		// add listeners
		yearWheel.addChangingListener(this);
		monthWheel.addChangingListener(this);
		dayWheel.addChangingListener(this);
	}

	/**
	 * Detaches this picker from the wheels and drops them and the listener, so commitDate and
	 * onChanged cannot run again on this object afterwards.
	 */
	@Override
	public void restoreDate() {
		yearWheel.removeChangingListener(this);
		monthWheel.removeChangingListener(this);
		dayWheel.removeChangingListener(this);

		yearWheel = null;
		monthWheel = null;
		dayWheel = null;
		listener = null;
	}

	/**
	 * Stores today's lunar date in the inherited fields; LunarDayAdapter compares against them to
	 * show the today label.
	 */
	public void setToday(int thisYear, int thisMonth, int thisDay) {
		year = thisYear;
		month = thisMonth;
		day = thisDay;
	}
	
	/**
	 * Builds the 13 names for a year whose leap month is leapMonth, which must be between 1 and
	 * 12. With leapMonth 4, entries 0 to 3 are months 1 to 4, entry 4 is the leap prefix plus the
	 * name of month 4, and entries 5 to 12 are months 5 to 12.
	 */
	private String[] buildMonthNames(int leapMonth) {
		String[] result = new String[13];
		System.arraycopy(monthNames, 0, result, 0, leapMonth);
		result[leapMonth] = leapPrefix + monthNames[leapMonth - 1];
		System.arraycopy(monthNames, leapMonth, result, leapMonth + 1, 12 - leapMonth);
		return result;
	}
	
	private void updateMonthWheel(int leapMonth, int currentLunarMonth, boolean leapMonthFlag) {
		LunarMonthAdapter monthAdapter;
		// Item index is month minus one, plus one when the month lies after the leap slot. With
		// leap month 4: regular month 4 is item 3, leap month 4 is item 4, and month 6 is item 6.
		int currentMonthItem = currentLunarMonth - 1;
		if (leapMonth != 0) {
			monthCount = 13;
			if ((currentLunarMonth == leapMonth && leapMonthFlag) || currentLunarMonth > leapMonth) {
				currentMonthItem += 1;
			}
			monthAdapter = new LunarMonthAdapter(context, buildMonthNames(leapMonth));
		} else {
			monthCount = 12;
			monthAdapter = new LunarMonthAdapter(context, monthNames);
		}
		monthAdapter.setItemResource(R.layout.goto_picker_item);
		monthAdapter.setItemTextResource(android.R.id.text1);
		monthAdapter.setTextTypeface(Typeface.DEFAULT);
		monthWheel.setViewAdapter(monthAdapter);
		monthWheel.setCurrentItem(currentMonthItem);
	}
	
	/**
	 * Picks the month length from the leap or regular month of that year, then clamps the
	 * selection so day 30 in a 29-day month lands on the last item.
	 */
	private void updateDayWheel(int currentLunarYear, int currentLunarMonth, int currentLunarDay, boolean leapMonthFlag) {
		int currentDayItem = currentLunarDay - 1;
		int leapMonth = lunarCalendar.getLeapMonth(currentLunarYear);
		if (leapMonthFlag && currentLunarMonth == leapMonth) {
			dayCount = lunarCalendar.getLeapMonthDays(currentLunarYear);
		} else {
			dayCount = lunarCalendar.getMonthDays(currentLunarYear, currentLunarMonth);
		}
		LunarDayAdapter dayAdapter = new LunarDayAdapter(context);
		dayAdapter.setItemResource(R.layout.goto_picker_item);
		dayAdapter.setItemTextResource(android.R.id.text1);
		dayAdapter.setTextTypeface(Typeface.DEFAULT);
		dayWheel.setViewAdapter(dayAdapter);
		dayWheel.setCurrentItem(currentDayItem > dayCount - 1 ? dayCount - 1 : currentDayItem);
	}
	// Wheel scrolled listener
	@Override
	public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
		// Every branch ends with currentLunar and calendar describing the same day, which is then
		// reported to the listener.
		Log.d("LunarCalendarHelper", wheel + ":" + oldValue + "->" + newValue);
		// The year wheel index moves one for one with the lunar year, so the index change is added
		// to the year directly.
		if (wheel == yearWheel) {
			monthWheel.stopScrolling();
			dayWheel.stopScrolling();

			//init lunar date
			currentLunar.lunarYear += (newValue - oldValue);
			
			int leapMonth = lunarCalendar.getLeapMonth(currentLunar.lunarYear);
			// The leap choice survives only if the new year has a leap month equal to the current
			// month; otherwise the regular month of the same number is kept.
			boolean isLeapMonth = (leapMonth == currentLunar.lunarMonth && currentLunar.lunarMonthType == 0) ? true : false;

			// Listeners are detached while the month and day wheels are rebuilt and repositioned,
			// so that rebuild is not handled as another scroll.
			monthWheel.removeChangingListener(this);
			updateMonthWheel(leapMonth, currentLunar.lunarMonth, isLeapMonth);
			monthWheel.addChangingListener(this);
			dayWheel.removeChangingListener(this);
			updateDayWheel(currentLunar.lunarYear, currentLunar.lunarMonth, currentLunar.lunarDay, isLeapMonth);
			dayWheel.addChangingListener(this);
		
			// Reads the day back from the wheel because updateDayWheel may have clamped it to a
			// shorter month.
			currentLunar.lunarDay = dayWheel.getCurrentItem() + 1;
			currentLunar.lunarMonthType = isLeapMonth ? 0 : 1;
			
			// The three returned entries are written straight into the YEAR, MONTH and
			// DAY_OF_MONTH fields of calendar.
			int[] greg = lunarCalendar.lunarToSolar(currentLunar);
			calendar.set(Calendar.YEAR, greg[0]);
			calendar.set(Calendar.MONTH, greg[1]);
			calendar.set(Calendar.DAY_OF_MONTH, greg[2]);
		} else if (wheel == monthWheel) {
			yearWheel.stopScrolling();
			dayWheel.removeChangingListener(this);
			int wheelItemChange = newValue - oldValue;		
			int leapMonth = lunarCalendar.getLeapMonth(currentLunar.lunarYear);
			boolean isLeapMonth = false;
			
			// Without a leap month, item index and month differ by one everywhere, so the change
			// adds straight to the month.
			if (leapMonth == 0) {
				currentLunar.lunarMonth += wheelItemChange;
			} else if (currentLunar.lunarMonthType == 0) {
				// From the leap slot at item leapMonth: scrolling forward gives month plus change,
				// and scrolling back skips the regular month of the same number. With leap month
				// 4, one step back gives regular month 4 and two steps back gives month 3.
				int newLunarMonth = currentLunar.lunarMonth + wheelItemChange;
				if (newLunarMonth >= currentLunar.lunarMonth) {
					currentLunar.lunarMonth = newLunarMonth;
				} else {
					currentLunar.lunarMonth = newLunarMonth + 1;
				} 
			} else {
				// From a regular month, newMonth is the month plus the index change; the new item
				// index is then compared with the leap slot at item leapMonth.
				int newMonth = currentLunar.lunarMonth + wheelItemChange;
				// After the leap slot the item index equals the month number. For example, with
				// leap month 4, scrolling from month 6 to item 4 selects the leap month and item 3
				// selects regular month 4.
				if (currentLunar.lunarMonth > leapMonth) {
					if (newMonth == leapMonth) {
						currentLunar.lunarMonth = leapMonth;
						isLeapMonth = true;
					} else if (newMonth < leapMonth) {
						currentLunar.lunarMonth = newMonth + 1;
					} else {
						currentLunar.lunarMonth = newMonth;
					}
				} else {
					// Up to the leap slot the item index is month minus one. With leap month 4,
					// scrolling from month 3 by two steps gives newMonth 5, which is item 4, the
					// leap month.
					if (newMonth == leapMonth + 1) {
						currentLunar.lunarMonth = leapMonth;
						isLeapMonth = true;
					} else if (newMonth < leapMonth + 1) {
						currentLunar.lunarMonth = newMonth;
					} else {
						currentLunar.lunarMonth = newMonth - 1;
					}
				}
			}
			
			updateDayWheel(currentLunar.lunarYear, currentLunar.lunarMonth, currentLunar.lunarDay, isLeapMonth);

			dayWheel.addChangingListener(this);
			currentLunar.lunarDay = dayWheel.getCurrentItem() + 1;
			currentLunar.lunarMonthType = isLeapMonth ? 0 : 1;
			
			int[] greg = lunarCalendar.lunarToSolar(currentLunar);
			calendar.set(Calendar.YEAR, greg[0]);
			calendar.set(Calendar.MONTH, greg[1]);
			calendar.set(Calendar.DAY_OF_MONTH, greg[2]);
		} else if (wheel == dayWheel) {
			// Day scrolls move the Gregorian date by whole days of milliseconds, then the lunar
			// date is derived again from the calendar.
			long newTime = calendar.getTimeInMillis() + (newValue - oldValue) * (24 * 60 * 60 * 1000L);
			calendar.setTimeInMillis(newTime);
			//synchronize to lunar date
			currentLunar = lunarCalendar.solarToLunar(calendar);
		}

		Log.d("LunarCalendarHelper", "new lunar: " + currentLunar);
		
		// Reports the Gregorian fields of calendar, not the lunar ones.
		if (listener != null) {
			int newYear = calendar.get(Calendar.YEAR);
			int newMonth = calendar.get(Calendar.MONTH);
			int newDay = calendar.get(Calendar.DAY_OF_MONTH);
			listener.onDateChanged(newYear, newMonth, newDay);
		}
	}

	/**
	 * Covers years minYear to 2036 and shows each year as a plain number.
	 */
	private class LunarYearAdapter extends antistatic.spinnerwheel.adapters.NumericWheelAdapter {

		public LunarYearAdapter(Context context) {
			super(context, minYear, 2036);
		}

		@Override
		public CharSequence getItemText(int index) {
			return String.valueOf(minYear + index);
		}
	}
	
	/**
	 * Shows the given name array, 12 or 13 entries, instead of numbers; the item count comes from
	 * monthCount when it is constructed.
	 */
	private class LunarMonthAdapter extends antistatic.spinnerwheel.adapters.NumericWheelAdapter{

		String[] monthNames;
		
		public LunarMonthAdapter(Context context, String[] monthNames) {
			super(context, 1, monthCount);
			this.monthNames = monthNames;
		}

		@Override
		public CharSequence getItemText(int index) {
			return monthNames[index];
		}
	}
	
	private class LunarDayAdapter extends antistatic.spinnerwheel.adapters.NumericWheelAdapter {

		public LunarDayAdapter(Context context) {
			super(context, 1, dayCount);
		}

		@Override
		public CharSequence getItemText(int index) {
			// Compares year, month number and day with today's lunar date; in that case the today
			// label replaces the day name.
			int currentLunarDay = index + 1;
			return (currentLunar.lunarYear == year && currentLunar.lunarMonth == month && currentLunarDay == day) ? 
					todayLabel : lunarCalendar.getDayName(currentLunarDay); 
		}
	}
}
