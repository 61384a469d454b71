/*
 * Writes each message to Android's info log under the tag birthday.
 */
package com.lenovo.android.calendar.birthday;

import android.util.Log;

public class BirthdayLog {
	
    public static void log(String logStr) {
        Log.i("birthday", logStr);
    }

}
