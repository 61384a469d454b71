package com.lenovo.android.calendar.widget;

import com.lenovo.android.calendar.R;

/**
 * How the list widget aligns its day headers; the name is what the preferences store.
 */
public enum AlignmentStyle {
	RIGHT(R.layout.widget_day_header_right);

	private final int layoutId;

	AlignmentStyle(int layoutId) {
		this.layoutId = layoutId;
	}

	public int getLayoutId() {
		return layoutId;
	}
}
