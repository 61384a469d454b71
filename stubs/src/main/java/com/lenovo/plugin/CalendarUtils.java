package com.lenovo.plugin;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

/**
 * Stand-in for the maker's plug-in helper: the one input helper the code calls.
 */
public class CalendarUtils {

    /** Lets the field take at most maxLength characters, besides the filters it has. */
    public static void setInputLengthLimit(EditText input, Context context, int maxLength) {
        InputFilter[] old = input.getFilters();
        InputFilter[] filters = new InputFilter[old.length + 1];
        System.arraycopy(old, 0, filters, 0, old.length);
        filters[old.length] = new InputFilter.LengthFilter(maxLength);
        input.setFilters(filters);
    }
}
