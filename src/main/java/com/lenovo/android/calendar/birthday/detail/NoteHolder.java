package com.lenovo.android.calendar.birthday.detail;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of the note row, filled in getView.
 */
class NoteHolder {
	ImageView icon;
	TextView typeText;
	TextView dataText;
}
