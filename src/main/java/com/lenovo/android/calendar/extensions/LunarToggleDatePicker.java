/*
 * Date dialog that switches its year, month and day wheels between a Gregorian and a lunar picker
 * and reports the chosen date with a lunar flag and an ignore-year flag. useGregorian and useLunar
 * swap the active picker over the same wheels and calendar, and onConfirmed reads that calendar
 * and calls the DateSelectionListener.
 */
package com.lenovo.android.calendar.extensions;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Calendar;

public class LunarToggleDatePicker extends DatePickerDialog2{

	private DateSelectionListener callBack;
	private boolean ignoreYear;
	
	private TextView titleView2;
	
	public LunarToggleDatePicker(Activity activity, int layoutId, 
			DateSelectionListener callBack, 
			int thisYear, int thisMonth, int thisDay, boolean isLunar, boolean ignoreYear) {
		// The parent gets a null callback; selection is reported only through callBack in
		// onConfirmed.
		super(activity,layoutId,null,thisYear, thisMonth, thisDay);
		this.callBack = callBack;
		this.ignoreYear = ignoreYear;
		// mode: 1 = lunar, 0 = gregorian
		mode = isLunar ? 1 : 0;
	}
	
	@Override
	public void updateLabel() {
		if (titleView2 != null) {
			int flag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
			if (mode == 0) {
				titleView2.setText(DateUtils.formatDateTime(activity, calendar.getTimeInMillis(),flag));
			} else {
				// In lunar mode the title is cleared rather than showing a Gregorian date.
				titleView2.setText("");
			}
		}
	}


	@Override
	protected void onConfirmed() {
		// The date is read from the shared calendar in both modes; isLunar tells the receiver
		// which picker was active.
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DATE);

		if (callBack != null) {
			callBack.onDateSelected(year, month, day, mode == 1, ignoreYear);
		}
	}
	
	@Override
	protected void onCancelled(){
		super.onCancelled();
	}
	
	@Override
	protected void setupViews() {
		super.setupViews();
		titleView2 = (TextView)dialogView.findViewById(android.R.id.title);
		// Hides the year wheel when the year is to be ignored.
		yearWheel.setVisibility(ignoreYear ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void show(){
		super.show();
		updateLabel();
	}


	public interface DateSelectionListener {
		void onDateSelected(int year, int month, int day, boolean isLunar, boolean ignoreYear);
	}

	private CompoundButton.OnCheckedChangeListener ignoreYearCheckListener = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Changes year visibility at once; the same flag is what onConfirmed passes on.
			ignoreYear = isChecked;
			yearWheel.setVisibility(ignoreYear ? View.GONE : View.VISIBLE);
		}
		
	};


	@Override
	protected void useGregorian() {
		int flag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
		mode = 0;
		titleView2 = (TextView)dialogView.findViewById(android.R.id.title);
		
		titleView2.setText(DateUtils.formatDateTime(activity, calendar.getTimeInMillis(),flag));
		
		// The old picker must detach from the shared wheels before the new one attaches its
		// listeners; restoreDate leaves it unusable, so a fresh picker is built.
		if (picker != null) {
			picker.restoreDate();
		}
		
		// Gregorian years start at 1910 here, one year after the lunar picker's 1909.
		picker = new GregorianDatePicker(activity, calendar, yearWheel, monthWheel, dayWheel, 1910);
		picker.commitDate();
		picker.setListener(pickerListener);
	}
	
	@Override
	protected void useLunar(){
		int flag = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
		titleView2 = (TextView)dialogView.findViewById(android.R.id.title);
		
		titleView2.setText(DateUtils.formatDateTime(activity, calendar.getTimeInMillis(),flag));
		
		mode = 1;
		if (picker != null) {
			picker.restoreDate();
		}
		
		picker = new LunarDatePicker(activity, calendar, yearWheel, monthWheel, dayWheel, 1909);
		picker.commitDate();
		picker.setListener(pickerListener);
	}

}
