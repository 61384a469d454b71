package com.lenovo.android.calendar.birthday.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * A sex choice on the birthday editor: a labelled box with a radio mark that shows its status.
 * The caller keeps the male and female boxes exclusive.
 */
public class MyRadioBox extends CheckedTextView {
    public MyRadioBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCheckMarkDrawable(android.R.drawable.btn_radio);
    }

    /**
     * Sets the checked status. Both boxes use the same radio mark, so isMaleBox changes nothing.
     */
    public void setStatus(boolean checked, boolean isMaleBox) {
        setChecked(checked);
    }

    public boolean getStatus() {
        return isChecked();
    }
}
