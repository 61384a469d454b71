/*
 * Loads every birthday row not marked deleted from the app's birthday content URI on a background
 * thread, and returns them sorted by days until the next birthday, nearest first. loadBirthdays
 * turns each row into a BirthdayInfo2 and derives birthdayMillis and daysLeft with BirthdayUtils.
 * It then sorts the list through BirthdayInfo2.compareTo. The loader keeps no cached result: each
 * start forces a fresh load, and stop or reset cancels a load in progress.
 */
package com.lenovo.android.calendar.birthday;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lenovo.android.calendar.craps.CalendarContract2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class BirthdayLoader extends AsyncTaskLoader {

    Context context;
    /**
     * Whether the last loaded birthday falls on today.
     */
    boolean skipYear = false;


    @Override
    public Object loadInBackground() {
        return loadBirthdays();
    }

    public BirthdayLoader(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        // Always forces a load, since no earlier result is kept to deliver.
        forceLoad();
    }


    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }


    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        // Stops after the base reset, cancelling any running load.
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }

    public List<BirthdayInfo2> loadBirthdays() {
        List<BirthdayInfo2> list = new ArrayList<BirthdayInfo2>();
        Cursor cursor = null;

        // Any exception while reading rows is logged, and the items added before it are still
        // returned; the cursor is closed in finally either way.
        try {
            cursor = getContext().getContentResolver().query(CalendarContract2.BirthdayUris.APP_BIRTHDAY, null,
                    "is_deleted=0", null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {

                    BirthdayInfo2 item = new BirthdayInfo2();
                    item.birthdayId  = cursor.getLong(cursor.getColumnIndex("_id"));
                    item.name        = cursor.getString(cursor.getColumnIndex("Name"));
                    item.isLunar     = cursor.getInt(cursor.getColumnIndex("IsLunar"));
                    item.ignoreYear  = cursor.getInt(cursor.getColumnIndex("ignoreYear"));
                    item.rawContactId = cursor.getLong(cursor.getColumnIndex("RawContactId"));
                    item.phoneNum    = cursor.getString(cursor.getColumnIndex("PhoneNum"));
                    item.sex         = cursor.getInt(cursor.getColumnIndex("sex"));
                    item.note        = cursor.getString(cursor.getColumnIndex("note"));
                    item.birthdayReminders = cursor.getInt(cursor.getColumnIndex("birthday_reminders"));
                    item.isSystemHeadicon  = cursor.getInt(cursor.getColumnIndex("is_system_headicon"));
                    item.year        = cursor.getInt(cursor.getColumnIndex("year"));
                    item.month       = cursor.getInt(cursor.getColumnIndex("month"));
                    item.day         = cursor.getInt(cursor.getColumnIndex("day"));
                    item.alertTime   = cursor.getLong(cursor.getColumnIndex("AlertTime"));
                    item.isLeapMonth = cursor.getInt(cursor.getColumnIndex("is_leap_month"));

                    // Today is computed per row and cleared by BirthdayUtils.clearTime, giving the
                    // start point for the day count.
                    Calendar calendar = Calendar.getInstance();
                    calendar = BirthdayUtils.clearTime(calendar);
                    long today = calendar.getTimeInMillis();

                    // The same Calendar is reused so the alert time supplies the hour and minute
                    // passed to getNextBirthdayTime.
                    calendar.setTimeInMillis(item.alertTime);
                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                    int minute = calendar.get(Calendar.MINUTE);

                    // Only year, month and day are replaced, so birthdayMillis keeps the alert's
                    // time of day; the stored month is 1-based and Calendar's 0-based, so stored
                    // month 3 becomes March.
                    calendar.set(item.year, item.month - 1, item.day);
                    item.birthdayMillis =  calendar.getTimeInMillis();

                    // Marker year 3333 gets daysLeft 400, so such entries sort after any birthday
                    // fewer than 400 days away.
                    if (item.year == 3333) {
                        item.daysLeft = 400;
                    } else {
                        long nextBirthday = BirthdayUtils.getNextBirthdayTime(context, item.year, item.month, item.day, item.isLunar, hour, minute);
                        // skipYear is overwritten for each row, so after the loop it reflects only
                        // the last row with a real year.
                        skipYear = BirthdayUtils.isBirthdayToday(context, item.year, item.month, item.day, item.isLunar);

                        // A birthday falling today gets 0 directly instead of the distance to the
                        // computed next birthday time.
                        if(skipYear) {
                            item.daysLeft = 0;
                        } else {
                            Calendar calendar2 = Calendar.getInstance();
                            calendar2.setTimeInMillis(nextBirthday);
                            // Both ends sit at midnight, so the difference rounds to whole days
                            // of 86,400,000 ms. Three midnights ahead gives 3.
                            item.daysLeft = (int) Math.round((BirthdayUtils.clearTime(calendar2).getTimeInMillis() - today) / (double) (1000 * 60 * 60 * 24));
                        }
                    }

                    Log.d("BirthdayLoader", "item.mDaysLeftToBirthday " + item.daysLeft);

                    String photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    item.photoUri = photoUri;
                    list.add(item);
                }
            }
        } catch (Exception e) {
            Log.e("BirthdayLoader", "BirthdayModel load exception");
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        try {
            // Sets a process-wide system property before sorting; an IllegalArgumentException from
            // the sort is logged and the list is returned in whatever order it then has.
            System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
            // Collections.sort is stable, so entries with equal daysLeft keep the cursor's row
            // order.
            if (!list.isEmpty())
                Collections.sort(list);
        } catch (IllegalArgumentException iae) {
            Log.d("BirthdayLoader", "IllegalArgumentException");
        }

        return list;
    }
}
