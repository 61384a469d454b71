package com.lenovo.android.calendar.vcal;

import android.util.Log;

/** Log output of the vCalendar codec. */
public final class Logger {

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
