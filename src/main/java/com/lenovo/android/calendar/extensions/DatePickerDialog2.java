/*
 * Bottom-aligned date dialog that edits one Calendar through year, month and day wheels, plus a
 * type wheel that chooses Gregorian or lunar input. setupViews finds the wheels and installs a
 * picker for the current mode. Switching mode hands the same Calendar and wheels from the old
 * picker to a new one. The year, month and day fields hold the last confirmed date: confirming
 * copies the Calendar into them and passes them to the callback, and cancelling copies them back
 * and rebuilds the views.
 */
package com.lenovo.android.calendar.extensions;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;

import com.lenovo.android.calendar.R;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerDialog2 extends DialogHelper {

    public interface DateCallback {
        void onDateSelected(int year, int month, int day);
    }

    private DateCallback callback;
    protected final Calendar calendar;
    protected int year;
    protected int month;
    protected int day;

    AbstractWheel typeWheel;
    AbstractWheel yearWheel;
    AbstractWheel monthWheel;
    AbstractWheel dayWheel;

    private antistatic.spinnerwheel.adapters.ArrayWheelAdapter<String> typeAdapter;
    private String[] typeLabels;

    private TextView titleView;
    DatePickerBase picker;

    public void updateLabel() {
        // Formats the Calendar as date, year and weekday, and does nothing until setupViews has
        // found the title view.
        if (titleView != null) {
        	int flags= DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_WEEKDAY;
            titleView.setText(DateUtils.formatDateTime(activity, calendar.getTimeInMillis(),flags));
        }
    }

    public DatePickerDialog2(Activity activity, int dialogLayout, DateCallback callback,
            int year, int month, int day) {
        super(activity, dialogLayout);
        this.callback = callback;
        // Hours down to milliseconds are zeroed, so the Calendar holds midnight of the given date;
        // month is 0-based, as Calendar.MONTH expects.
        calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        this.year = year;
        this.month = month;
        this.day= day;
        // Index 0 is Gregorian and index 1 is lunar, matching the values of mode, so
        // setCurrentItem(mode) selects the right label.
        typeLabels = new String[2];
        typeLabels[0] = activity.getResources().getString(R.string.gregorian_radio_text);
        typeLabels[1] = activity.getResources().getString(R.string.lunar_radio_text);
        typeAdapter = new antistatic.spinnerwheel.adapters.ArrayWheelAdapter<String>(this.activity, typeLabels);
        typeAdapter.setItemResource(R.layout.goto_picker_item);
        typeAdapter.setItemTextResource(android.R.id.text1);
        typeAdapter.setTextTypeface(Typeface.DEFAULT);
    }

    /**
     * 0 selects the Gregorian picker and 1 the lunar one; subclasses set it before the first show.
     */
    protected int mode = 0;

    private antistatic.spinnerwheel.OnWheelChangedListener typeChangeListener = new antistatic.spinnerwheel.OnWheelChangedListener() {
        @Override
        public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
            // The switch follows mode, not newValue. With two labels each change flips it: for
            // example, mode 0 calls useLunar, which sets mode to 1.
            if (mode == 0) {
                useLunar();
            } else {
                useGregorian();
            }
        }
    };

    /**
     * Date changes reported by the picker only refresh the title.
     */
    protected DatePickerBase.DateChangeListener pickerListener = new DatePickerBase.DateChangeListener() {
        @Override
        public void onDateChanged(int year, int month, int day) {
            updateLabel();
        }
    };

    @Override
    protected void onConfirmed() {
        // Saving the confirmed date here makes it the value that a later cancel returns to.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day =calendar.get(Calendar.DAY_OF_MONTH);
        if (callback != null) {
            callback.onDateSelected(year, month, day);
        }
    }

    @Override
    protected void onCancelled() {
        // Only the date fields are reset; setupViews then rebuilds the picker so the wheels show
        // the restored date.
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        setupViews();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        titleView = (TextView) dialogView.findViewById(android.R.id.title);
        typeWheel = (AbstractWheel) dialogView.findViewById(R.id.calendar_view);
        yearWheel = (AbstractWheel) dialogView.findViewById(R.id.year_view);
        monthWheel = (AbstractWheel) dialogView.findViewById(R.id.month_view);
        dayWheel = (AbstractWheel) dialogView.findViewById(R.id.day_view);

        // The listener is removed before setCurrentItem and re-added after it, so the programmatic
        // selection does not switch mode and repeated setupViews calls keep one registration.
        typeWheel.removeChangingListener(typeChangeListener);
        typeWheel.setViewAdapter(typeAdapter);
        typeWheel.setCurrentItem(mode);
        typeWheel.addChangingListener(typeChangeListener);
        // The type wheel is shown only when the default language is Chinese; otherwise the dialog
        // stays in the mode it was given.
        if (Locale.getDefault().getLanguage().equals("zh")) {
            typeWheel.setVisibility(View.VISIBLE);
        } else {
            typeWheel.setVisibility(View.GONE);
        }
        if (mode == 1) {
            useLunar();
        } else {
            useGregorian();
        }
    }

    @Override
    public void show() {
        super.show();
        // Runs after super.show, whose setupViews call assigns titleView.
        updateLabel();
    }

    protected void useGregorian() {
        mode = 0;
        // The outgoing picker gets restoreDate before the new one takes over the shared Calendar
        // and wheels; on the first call picker is still null.
        if (picker != null) {
            picker.restoreDate();
        }
        picker = new GregorianDatePicker(activity, calendar, yearWheel, monthWheel, dayWheel);
        picker.commitDate();
        picker.setListener(pickerListener);
    }

    protected void useLunar() {
        mode = 1;
        if (picker != null) {
            picker.restoreDate();
        }
        picker = new LunarDatePicker(activity, calendar, yearWheel, monthWheel, dayWheel);
        picker.commitDate();
        picker.setListener(pickerListener);
    }
}
