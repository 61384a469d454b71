/*
 * Loads every reminder event into ReminderItem objects on a worker thread, for the selection
 * fragment's list. Columns map to fields by position in the code, not by matching names: status is
 * read from HasAlarm, hasAlarm from type, and displayFlag from SkipCount. onStartLoading always
 * forces a new query, so every start reloads from the provider.
 */
package com.lenovo.android.calendar.reminder;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.lenovo.android.calendar.craps.CalendarContract2.EventUris;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads every row of EventUris.APP_EVENT into ReminderItem objects, sorted by ReminderItem's
 * own ordering.
 */
public class ReminderListLoader extends AsyncTaskLoader<List<ReminderItem>> {
	
    public ReminderListLoader(Context context) {
        super(context);
    }

    @Override protected void onStartLoading() {
        forceLoad();
    }

    @Override protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * The loader is stopped here so that a query still running is cancelled once the loader
     * resets.
     */
    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }

    @Override public List<ReminderItem> loadInBackground() {

        List<ReminderItem> showList = queryReminders();

        return showList;
    }

    /**
     * Reads all rows with every column. A null cursor yields an empty list. Any exception stops
     * reading, but the rows added so far are still sorted and returned.
     */
    public List<ReminderItem> queryReminders(){
        Cursor cur = null;
        ArrayList<ReminderItem> list = new ArrayList<ReminderItem>();
        try {
            cur = getContext().getContentResolver().query(EventUris.APP_EVENT, null, null, null, null);
            if (cur != null) {
                // A new cursor sits before the first row, so moveToNext both steps forward and
                // ends the loop after the last row.
                while (cur.moveToNext()) {
                    ReminderItem reminder = new ReminderItem();
                    reminder.eventId = cur.getLong(cur.getColumnIndex("_id"));
                    reminder.title = cur.getString(cur.getColumnIndex("Title"));
                    reminder.description = cur.getString(cur.getColumnIndex("Description"));
                    reminder.startTime = cur.getLong(cur.getColumnIndex("StartDate"));
                    reminder.status = cur.getInt(cur.getColumnIndex("HasAlarm"));
                    reminder.alarmTime = cur.getInt(cur.getColumnIndex("alarm_time"));
                    reminder.alarmType = cur.getInt(cur.getColumnIndex("alarm_type"));
                    reminder.hasAlarm = cur.getInt(cur.getColumnIndex("type"));
                    reminder.displayFlag = cur.getInt(cur.getColumnIndex("SkipCount"));
                    reminder.nextAlarmTime = cur.getLong(cur.getColumnIndex("next_alarm_time"));
                    list.add(reminder);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally{
            if(cur != null){
                cur.close();
            }
        }

        // Sorting relies on ReminderItem being Comparable. Empty lists are returned without
        // sorting.
        if (!list.isEmpty()) {
            Collections.sort(list);
        }

        return list;
    }
}
