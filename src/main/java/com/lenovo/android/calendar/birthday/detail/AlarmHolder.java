/*
 * Plain holder for the icon and time text of an alarm row.
 */
package com.lenovo.android.calendar.birthday.detail;

import android.widget.ImageView;
import android.widget.TextView;

class AlarmHolder {
	ImageView icon;
	TextView timeText;
}
