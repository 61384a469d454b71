/*
 * Two-mode date dialog with a check box that hides the year wheel; its result also says whether
 * the lunar picker was active and whether the year is ignored. The base callback is passed as
 * null, and onConfirmed uses this class's own callback.
 */
package com.lenovo.android.calendar.extensions;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.lenovo.android.calendar.R;

import java.util.Calendar;

public class IgnoreYearDialog extends DatePickerDialog2 {

    private boolean ignoreYear;
    private IgnoreYearCallback callback2;
    private CheckBox hasYearBox;

    public interface IgnoreYearCallback {
        void onDateSelected(int year, int month, int day, boolean islunar, boolean ignoreYear);
    }

    public IgnoreYearDialog(Activity activity, int dialogLayout, IgnoreYearCallback callback,int year, int month, int day, boolean isLunar, boolean ignoreYear) {
        super(activity, dialogLayout, null, year, month, day);
        callback2 = callback;
        this.ignoreYear = ignoreYear;
        // Applied before any views exist; setupViews later turns it into the matching picker.
        mode = isLunar ? 1 : 0;
    }

    @Override
    protected void onConfirmed() {
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day =calendar.get(Calendar.DAY_OF_MONTH);
        if (callback2 != null) {
            // mode 1 is reported as lunar.
            callback2.onDateSelected(year, month, day, mode == 1 ? true : false, ignoreYear);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // The box is set from ignoreYear before the listener is attached, and the year wheel is
        // hidden to match.
        hasYearBox = (CheckBox) dialogView.findViewById(R.id.has_year);
        hasYearBox.setChecked(ignoreYear);
        hasYearBox.setOnCheckedChangeListener(checkChangeListener);
        yearWheel.setVisibility(ignoreYear ? View.GONE : View.VISIBLE);
    }

    private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // ignoreYear changes at once; onCancelled does not restore it, so a toggle survives a
            // cancel.
            ignoreYear = isChecked;
            yearWheel.setVisibility(ignoreYear ? View.GONE : View.VISIBLE);
        }
    };

    @Override
    public void show() {
        super.show();
    }

    @Override
    protected void useGregorian() {
        mode = 0;
        if (picker != null) {
            picker.restoreDate();
        }
        // Same steps as the base class, with an extra argument of 1910 here and 1909 for the lunar
        // picker.
        picker = new GregorianDatePicker(activity, calendar, yearWheel, monthWheel, dayWheel, 1910);
        picker.commitDate();
        picker.setListener(pickerListener);
    }

    @Override
    protected void useLunar() {
        mode = 1;
        if (picker != null) {
            picker.restoreDate();
        }
        picker = new LunarDatePicker(activity, calendar, yearWheel, monthWheel, dayWheel, 1909);
        picker.commitDate();
        picker.setListener(pickerListener);
    }

}
