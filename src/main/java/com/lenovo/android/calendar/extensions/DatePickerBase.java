/*
 * Base for the date pickers that the dialogs swap in. Each one holds the dialog's shared Calendar
 * and its year, month and day wheels, receives their change events as a wheel listener, and
 * reports dates through a DateChangeListener.
 */
package com.lenovo.android.calendar.extensions;

import android.content.Context;

import antistatic.spinnerwheel.AbstractWheel;

import java.util.Calendar;

public abstract class DatePickerBase implements antistatic.spinnerwheel.OnWheelChangedListener {
    protected Calendar calendar;
    protected int year;
    protected int month;
    protected int day;
    protected Context context;
    protected AbstractWheel yearWheel;
    protected AbstractWheel monthWheel;
    protected AbstractWheel dayWheel;
    protected DateChangeListener listener;

    public static interface DateChangeListener {
        void onDateChanged(int year, int month, int day);
    }

    public void setListener(DateChangeListener l) {
        listener = l;
    }

    public DatePickerBase(Context context, Calendar calendar, AbstractWheel yearWheel, AbstractWheel monthWheel, AbstractWheel dayWheel) {
        this.context = context;
        this.calendar = calendar;
        this.yearWheel = yearWheel;
        this.monthWheel = monthWheel;
        this.dayWheel = dayWheel;
    }

    /**
     * The dialogs call restoreDate on the outgoing picker and then commitDate on its replacement.
     */
    abstract public void commitDate();
    abstract public void restoreDate();
}
