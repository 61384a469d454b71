/*
 * Drives three wheel views (year, month, day) over a shared Calendar inherited from
 * DatePickerBase. commitDate fills the wheels from that calendar and registers this object as
 * their change listener. onChanged writes each wheel move back into the calendar, rebuilds the day
 * wheel when the year or month changes so its length matches the month, and passes the resulting
 * date to the listener. restoreDate detaches and drops the wheels, so an instance cannot be used
 * again afterwards.
 */
package com.lenovo.android.calendar.extensions;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.lenovo.android.calendar.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class GregorianDatePicker extends DatePickerBase{
	/**
	 * Formats a day with the pattern "d", so the 5th shows as "5"; it is created in commitDate,
	 * which must run before the day adapter renders.
	 */
	private DateFormat dateFormat;
	/**
	 * Clone of calendar pinned to the first of the shown month; the day adapter moves its day
	 * field to render each label.
	 */
	private Calendar dayCalendar;
	/**
	 * Length of the month shown on the day wheel; populateDays sets it before building the adapter
	 * that reads it.
	 */
	private int maxDay = 28;
	private String todayLabel;
	
	/**
	 * Year shown at wheel index 0; the year wheel runs from here to 2037.
	 */
	private int minYear;
	
	
	public GregorianDatePicker(Context context, Calendar cal,
			AbstractWheel y, AbstractWheel m, AbstractWheel d) {
		super(context,cal,y,m,d);
		todayLabel = context.getResources().getString(R.string.today);
		minYear = 1970;
	}
	
	public GregorianDatePicker(Context context, Calendar cal,
			AbstractWheel y, AbstractWheel m, AbstractWheel d, int minYear) {
		super(context,cal,y,m,d);
		todayLabel = context.getResources().getString(R.string.today);
		this.minYear = minYear;
	}
	
	@Override
	public void commitDate() {
		Log.d("GregCalendarHelper","init greg: " + calendar);
		dateFormat = new SimpleDateFormat("d");
		Calendar today = Calendar.getInstance();
		int yearNow = today.get(Calendar.YEAR);
		int monthNow = today.get(Calendar.MONTH); // 0-11
		int dayNow = today.get(Calendar.DAY_OF_MONTH); // 1-31
		// The inherited year, month and day fields hold today's date, not the calendar's, so the
		// day adapter can label the current day.
		setDate(yearNow, monthNow, dayNow);
		
		NumericWheelAdapter adapter0 = new NumericWheelAdapter(context, minYear, 2037, "%02d");
		adapter0.setItemResource(R.layout.goto_picker_item);
		adapter0.setItemTextResource(android.R.id.text1);
		adapter0.setTextTypeface(Typeface.DEFAULT);
		yearWheel.setViewAdapter(adapter0);
		// Worked: with minYear 1970 and year 2024 the index is 54.
		int currentItem0 = calendar.get(Calendar.YEAR)-minYear;
		yearWheel.setCurrentItem(currentItem0);
		
		NumericWheelAdapter adapter1 = new NumericWheelAdapter(context, Calendar.JANUARY+1, Calendar.DECEMBER+1, "%02d");
		adapter1.setItemResource(R.layout.goto_picker_item);
		adapter1.setItemTextResource(android.R.id.text1);
		adapter1.setTextTypeface(Typeface.DEFAULT);
		monthWheel.setViewAdapter(adapter1);
		// JANUARY is 0, so this reduces to the 0-11 month field, e.g. March gives index 2, shown
		// as "03".
		int currentItem1 = calendar.get(Calendar.MONTH)+1 - (Calendar.JANUARY+1);
		monthWheel.setCurrentItem(currentItem1);
		
		int currentItem2 = calendar.get(Calendar.DAY_OF_MONTH) -1;
		populateDays(currentItem2);
		
		// Listeners are attached only after the wheels are positioned, so the initial
		// setCurrentItem calls are not reported through onChanged.
		yearWheel.addChangingListener(this);
		monthWheel.addChangingListener(this);
		dayWheel.addChangingListener(this);
	}

	@Override
	public void restoreDate(){
		yearWheel.removeChangingListener(this);
		monthWheel.removeChangingListener(this);
		dayWheel.removeChangingListener(this);
		
		// With the wheels nulled, commitDate and onChanged must not run on this instance again; a
		// new picker has to be built instead.
		yearWheel = null;
		monthWheel = null;
		dayWheel = null;
		listener = null;
	}


	public void setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
		
	}
	
	/**
	 * currentIndex is a 0-based day index clamped to the new month, e.g. index 30 (the 31st) in
	 * February 2023 becomes 27 (the 28th).
	 */
	private void populateDays(int currentIndex) {
		dayCalendar = (Calendar)calendar.clone();
		// Pinning the clone to day 1 keeps it in the intended month whatever the calendar's day
		// is.
		dayCalendar.set(Calendar.DAY_OF_MONTH, 1);
		int year = dayCalendar.get(Calendar.YEAR);
		int month = dayCalendar.get(Calendar.MONTH)+1;
		maxDay = daysInMonth(year, month);
		Log.d("GregCalendarHelper",dayCalendar + ", max day is " + maxDay);
		
        DayWheelAdapter dayAdapter = new DayWheelAdapter(context);
        dayAdapter.setItemResource(R.layout.goto_picker_item);
        dayAdapter.setItemTextResource(android.R.id.text1);
		dayAdapter.setTextTypeface(Typeface.DEFAULT);
        dayWheel.setViewAdapter(dayAdapter);
        dayWheel.setCurrentItem(currentIndex>(maxDay-1)?(maxDay-1):currentIndex);
        
	}
	
	/**
	 * Lists days 1 to maxDay as read when the adapter is constructed, so a month change needs a
	 * new adapter.
	 */
	private class DayWheelAdapter extends NumericWheelAdapter {

        public DayWheelAdapter(Context context) {
            super(context, 1, maxDay);
        }

        // Shows the "today" label instead of the number for the current day
        @Override
        public CharSequence getItemText(int index) {
        	// Moves the shared dayCalendar to the requested day; index 0 is the 1st.
        	dayCalendar.set(Calendar.DAY_OF_MONTH, index+1);
        	int y = dayCalendar.get(Calendar.YEAR);
        	int m = dayCalendar.get(Calendar.MONTH);
        	int d = dayCalendar.get(Calendar.DAY_OF_MONTH);
            return (y==year && 
            		m==month && 
            		d==day) ?
                    todayLabel : dateFormat.format(dayCalendar.getTime());
        }
    }
	
	/**
	 * Gregorian leap rule: 2024 and 2000 are leap years, 1900 is not.
	 */
	private static boolean isLeapYear(int y) {
		return y % 4 == 0 && (y % 100 != 0 || y % 400 == 0);
	}
	
	/**
	 * m is 1-based (1 = January); any value outside 1-12 falls through to the February branch.
	 */
	private static int daysInMonth(int y, int m) {
		switch (m) {
		case 1:
		case 3:
		case 5:
		case 7:
		case 8:
		case 10:
		case 12:
			return 31;
		case 4:
		case 6:
		case 9:
		case 11:
			return 30;
		default:
		case 2:
			return isLeapYear(y) ? 29 : 28;
		}
	} 
	
	@Override
	public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
 		Log.d("GregCalendarHelper",wheel + ":" + oldValue + "->" + newValue);
 		calendar.get(Calendar.YEAR);
 		calendar.get(Calendar.MONTH);
 		if(wheel == yearWheel){
 			int oldDay = dayWheel.getCurrentItem();
 			int value = newValue + minYear;
 			// Dropping to day 1 before changing the year stops a lenient roll-over, e.g. 29 Feb
 			// 2024 moved to 2023 would otherwise become 1 March.
 			calendar.set(Calendar.DAY_OF_MONTH, 1);
 			calendar.set(Calendar.YEAR, value);
 			populateDays(oldDay);
 			// Restores the old day, as clamped by populateDays to the new month's length.
 			calendar.set(Calendar.DAY_OF_MONTH, dayWheel.getCurrentItem()+1);
 		}else if(wheel == monthWheel){
 			int oldDay = dayWheel.getCurrentItem();
 			// Reduces to newValue, the 0-based month.
 			int value = newValue +1- (Calendar.JANUARY+1);
 			calendar.set(Calendar.DAY_OF_MONTH, 1);
 			calendar.set(Calendar.MONTH, value);
 			populateDays(oldDay);
 			calendar.set(Calendar.DAY_OF_MONTH, dayWheel.getCurrentItem()+1);
 		}
 		else if(wheel == dayWheel){
 			// Wheel index 0 is the 1st.
 			calendar.set(Calendar.DAY_OF_MONTH, newValue+1);
 			
 		}
        // The month passed on is 0-based, as in Calendar.
        if (listener != null) {
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            listener.onDateChanged(year, month, day);
        }
    }
}
