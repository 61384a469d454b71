/*
 * Adds hour and minute wheels to the Gregorian date picker, sharing the same Calendar. commitDate
 * first lets the parent set up the date wheels, then fills and listens to the time wheels.
 * onChanged handles the time wheels itself and passes date wheels to the parent, with time changes
 * reported to a separate TimeChangeListener.
 */
package com.lenovo.android.calendar.extensions;

import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.lenovo.android.calendar.R;

import java.util.Calendar;

public class GregorianDateTimePicker extends GregorianDatePicker{

	/**
	 * Receives hour and minute changes; date changes still go to the parent's listener.
	 */
	private TimeChangeListener timeListener;
	
	public void setTimeChangeListener(TimeChangeListener listener) {
		this.timeListener = listener;
	}
	
	private AbstractWheel hourWheel;
	private AbstractWheel minuteWheel;
	
	/**
	 * Read from the device setting once, at construction.
	 */
	private boolean is24HourFormat;
	
	
	public GregorianDateTimePicker(Context context, Calendar calendar,
			AbstractWheel yearWheel, AbstractWheel monthWheel, AbstractWheel dayWheel,
			AbstractWheel hourWheel, AbstractWheel minuteWheel) {
		super(context,calendar,yearWheel,monthWheel,dayWheel);
		this.hourWheel = hourWheel;
		this.minuteWheel = minuteWheel;
		is24HourFormat = DateFormat.is24HourFormat(context);
	}

	@Override
	public void commitDate() {
		super.commitDate();
		
		HourWheelAdapter hourAdapter = new HourWheelAdapter(this.context);
		hourAdapter.setItemResource(R.layout.goto_picker_item);
		hourAdapter.setItemTextResource(android.R.id.text1);
		hourAdapter.setTextTypeface(Typeface.DEFAULT);
		hourWheel.setViewAdapter(hourAdapter);
		// HOUR_OF_DAY is 0-23 and the hour adapter starts at 0, so the hour equals the index.
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		hourWheel.setCurrentItem(currentHour);
		
		NumericWheelAdapter adapter2 = new NumericWheelAdapter(context, 0, 59, "%02d");
		adapter2.setItemResource(R.layout.goto_picker_item);
		adapter2.setItemTextResource(android.R.id.text1);
		adapter2.setTextTypeface(Typeface.DEFAULT);
		minuteWheel.setViewAdapter(adapter2);
		
		int currentMinute = calendar.get(Calendar.MINUTE);
		minuteWheel.setCurrentItem(currentMinute);
		
		hourWheel.addChangingListener(this);
		minuteWheel.addChangingListener(this);
		
	}
	
	@Override
	public void restoreDate(){
		// The parent detaches only the date wheels; the time wheels are detached here.
		super.restoreDate();
		hourWheel.removeChangingListener(this);
		minuteWheel.removeChangingListener(this);
	}
	
	
	@Override
	public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
		// Only time-wheel moves reach timeListener; other wheels are handled and reported by the
		// parent.
		boolean isTimeChanged = false;
		if (wheel == hourWheel) {
			isTimeChanged = true;
			calendar.set(Calendar.HOUR_OF_DAY, newValue);
		} else if (wheel == minuteWheel) {
			isTimeChanged = true;
			calendar.set(Calendar.MINUTE, newValue);
		}
		else {
			super.onChanged(wheel, oldValue, newValue);
		}
		if(isTimeChanged){
			if (timeListener != null) {
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				timeListener.onTimeChanged(hour, minute);
			}
		}
	}
	
	/**
	 * commitDate reads the new calendar into every wheel and also resets the parent's today
	 * fields.
	 */
	public void setCalendar(Calendar calendar) {
		this.calendar = calendar;
		commitDate();
	}	
	
	private class HourWheelAdapter extends NumericWheelAdapter {

        public HourWheelAdapter(Context context) {
            super(context, 0, 23, "%02d");
        }

        @Override
        public CharSequence getItemText(int index) {
            // In 12-hour mode the 0-23 index is relabelled: 0 becomes "12 AM", 12 becomes "12 PM",
            // 13 becomes "01 PM".
            return is24HourFormat ? super.getItemText(index) :
                super.getItemText(index % 12 == 0 ? 12 : index % 12) + " "
                        + DateUtils.getAMPMString(index < 12 ? Calendar.AM : Calendar.PM);
        }

    }

	public interface TimeChangeListener {
		void onTimeChanged(int hour, int minute);
	}
}
