/*
 * Plain holder for the icon and two texts of a date row.
 */
package com.lenovo.android.calendar.birthday.detail;

import android.widget.ImageView;
import android.widget.TextView;

class BirthdayHolder {
	ImageView icon;
	TextView birthdayText;
	TextView secondaryText;
}
