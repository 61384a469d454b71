/*
 * Dialog with an hour wheel and a minute wheel that edit a private Calendar, with the title
 * showing the time being chosen. Wheel listeners write straight into the calendar. Confirming
 * copies it into hourValue and minuteValue and reports them, while cancelling puts the calendar
 * back to those values and rebuilds the wheels. The adapters are built once in the constructor and
 * reused each time setupViews runs.
 */
package com.lenovo.android.calendar.extensions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.lenovo.android.calendar.R;

import java.util.Calendar;

public class TimePicker2 extends DialogHelper{
	private AbstractWheel hourWheel;
	private AbstractWheel minuteWheel;
	private TextView titleView;
	/**
	 * Only the hour and minute change; the date stays as it was at construction.
	 */
	private final Calendar calendar;
	private TimeSelectionListener callBack;
	
	/**
	 * Last confirmed values, used to revert on cancel and to position the wheels in setupViews.
	 */
	private int minuteValue;
	private int hourValue;
	
	private HourWheelAdapter hourAdapter;
	private NumericWheelAdapter minuteAdapter;
	private boolean is24HourFormat;
	/**
	 * AM and PM labels, cached once for the 12-hour hour labels.
	 */
	private String[] amPmStrings;
	
	public TimePicker2(Activity activity, int layoutId, TimeSelectionListener callBack, int thisHour, int thisMinute) {
		super(activity,layoutId);
		this.callBack = callBack;
		calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, thisHour);
		calendar.set(Calendar.MINUTE, thisMinute);
		// Seconds and milliseconds are zeroed so the stored time is exactly the chosen hour and
		// minute.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		hourValue = thisHour;
		minuteValue = thisMinute;
	
		amPmStrings = new String[2];
		amPmStrings[0] = DateUtils.getAMPMString(Calendar.AM);
		amPmStrings[1] = DateUtils.getAMPMString(Calendar.PM);
		is24HourFormat = DateFormat.is24HourFormat(activity);
		
		hourAdapter = new HourWheelAdapter(this.activity);
		hourAdapter.setItemResource(R.layout.goto_picker_item);
		hourAdapter.setItemTextResource(android.R.id.text1);
		hourAdapter.setTextTypeface(Typeface.DEFAULT);
		
        minuteAdapter = new NumericWheelAdapter(this.activity, 0, 59, "%02d");
        minuteAdapter.setItemResource(R.layout.goto_picker_item);
        minuteAdapter.setItemTextResource(android.R.id.text1);
        minuteAdapter.setTextTypeface(Typeface.DEFAULT);
	}

	private OnWheelChangedListener hourListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
			// The hour index equals HOUR_OF_DAY because the hour adapter runs 0-23.
			calendar.set(Calendar.HOUR_OF_DAY, newValue);
			updateTitle();
		}
	};
	
	private OnWheelChangedListener minuteListener = new OnWheelChangedListener() {
		@Override
		public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
			// The minute index equals the minute, since the adapter runs 0-59.
			calendar.set(Calendar.MINUTE, newValue);
			updateTitle();
		}
	};
	
	public void updateTitle() {
		if (titleView != null) {
			// FORMAT_SHOW_TIME follows the device 12/24-hour setting.
			int flag = DateUtils.FORMAT_SHOW_TIME;
			titleView.setText(DateUtils.formatDateTime(activity, calendar.getTimeInMillis(),flag));
		}
	}
	
	
	
	public interface TimeSelectionListener {
		void onTimeSelected(int hour, int minute);
	}
	
	
	@Override
	protected void onConfirmed() {
		hourValue = calendar.get(Calendar.HOUR_OF_DAY);
		minuteValue = calendar.get(Calendar.MINUTE);

		if (callBack != null) {
			callBack.onTimeSelected(hourValue, minuteValue);
		}
	}
	
	@Override
	protected void onCancelled() {
		// Reverting before setupViews makes the wheels reopen at the confirmed time.
		calendar.set(Calendar.HOUR_OF_DAY, hourValue);
		calendar.set(Calendar.MINUTE, minuteValue);
		setupViews();
	}
	
	@Override
	protected void setupViews() {
		super.setupViews();
		titleView = (TextView)dialogView.findViewById(android.R.id.title);
		hourWheel = (AbstractWheel)dialogView.findViewById(R.id.hour_view);
		minuteWheel = (AbstractWheel)dialogView.findViewById(R.id.minute_view);
		
		hourWheel.setViewAdapter(hourAdapter);
		// Positions come from the saved values, not the calendar, so a rebuild shows the last
		// confirmed time.
		hourWheel.setCurrentItem(hourValue);
		// Listeners are attached after positioning, so the initial placement does not update the
		// calendar.
		hourWheel.addChangingListener(hourListener);
		
		minuteWheel.setViewAdapter(minuteAdapter);
		minuteWheel.setCurrentItem(minuteValue);
		minuteWheel.addChangingListener(minuteListener);
	}
	
	@Override
	public void show(){
		super.show();
		// Sets the title once the dialog is shown, since setupViews does not.
		updateTitle();
	}
	
	private class HourWheelAdapter extends NumericWheelAdapter {

        public HourWheelAdapter(Context context) {
            super(context, 0, 23, "%02d");
        }

        @Override
        public CharSequence getItemText(int index) {
            // 12-hour example: index 0 shows "12 AM", index 15 shows "03 PM".
            return is24HourFormat ? super.getItemText(index) :
                super.getItemText(index % 12 == 0 ? 12 : index % 12) + " " + amPmStrings[index < 12 ? 0 : 1];
        }

    }
	
}
