/*
 * Gregorian-labelled date dialog variant whose result also reports whether the date is lunar, an
 * ignore-year flag and a caller-supplied int that is passed back unchanged. It sets mode from the
 * isLunar argument, hides the year wheel when ignoreYear is set, and builds its pickers with an
 * extra start argument. The title shows a formatted date only in Gregorian mode.
 */
package com.lenovo.android.calendar.extensions;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Calendar;

public class FlaggedDateDialog extends SimpleDatePickerDialog {

    private boolean ignoreYear;
    private FlaggedDateCallback callback;
    private TextView dateLabel;
    private int flag = -1;

    public interface FlaggedDateCallback {
        void onDateSelected(int year, int month, int day, boolean islunar, boolean ignoreYear, int flag);
    }

    public FlaggedDateDialog(Activity activity, int dialogLayout, FlaggedDateCallback callback,int year, int month, int day, boolean isLunar, boolean ignoreYear, int what) {
        super(activity, dialogLayout, null, year, month, day);
        this.callback = callback;
        this.ignoreYear = ignoreYear;
        // Set after the super constructor, which builds no views, so the first setupViews installs
        // the matching picker.
        mode = isLunar ? 1 : 0;
        flag = what;
    }

    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ignoreYear = isChecked;
            yearWheel.setVisibility(ignoreYear ? View.GONE : View.VISIBLE);
        }
    };

    @Override
    public void updateLabel() {
        // Lunar mode clears the label instead of showing the Calendar's Gregorian date.
        if (dateLabel != null ) {
           if(mode == 0) {
        	   int flags= DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_WEEKDAY;
        	   dateLabel.setText(DateUtils.formatDateTime(activity, calendar.getTimeInMillis(),flags));
           }
           else {
        	   dateLabel.setText("");
           }
        }
    }

    @Override
    protected void onConfirmed() {
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day =calendar.get(Calendar.DAY_OF_MONTH);
        if (callback != null) {
            // mode 1 is reported as lunar; flag is passed back exactly as it was given.
            callback.onDateSelected(year, month, day, mode == 1 ? true : false, ignoreYear, flag);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        dateLabel = (TextView) dialogView.findViewById(android.R.id.title);
        // Applied after super.setupViews, so the year wheel follows ignoreYear on every rebuild,
        // including after a cancel.
        yearWheel.setVisibility(ignoreYear ? View.GONE : View.VISIBLE);
    }

    @Override
    public void show() {
        super.show();
        updateLabel();
    }

    @Override
    protected void useGregorian() {
    	int flags= DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_WEEKDAY;
    	// The label is looked up here because super.setupViews calls useGregorian or useLunar
    	// before this class's setupViews assigns dateLabel.
    	dateLabel = (TextView) dialogView.findViewById(android.R.id.title);
    	dateLabel.setText(DateUtils.formatDateTime(activity, calendar.getTimeInMillis(),flags));
        mode = 0;
        if (picker != null) {
            picker.restoreDate();
        }
        // Same sequence as the base class, with 1910 as the extra constructor argument; useLunar
        // passes 1909.
        picker = new GregorianDatePicker(activity, calendar, yearWheel,
                monthWheel, dayWheel, 1910);
        picker.commitDate();
        picker.setListener(pickerListener);
    }

    @Override
    protected void useLunar() {
    	dateLabel = (TextView) dialogView.findViewById(android.R.id.title);
    	dateLabel.setText("");
        mode = 1;
        if (picker != null) {
            picker.restoreDate();
        }
        picker = new LunarDatePicker(activity, calendar, yearWheel, monthWheel, dayWheel, 1909);
        picker.commitDate();
        picker.setListener(pickerListener);
    }
}
