package com.lenovo.android.calendar;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens (the main screen and the event editor).
 */
public abstract class AbstractCalendarActivity extends AppCompatActivity {
}
