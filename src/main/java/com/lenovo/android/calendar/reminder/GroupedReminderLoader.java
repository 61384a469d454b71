/*
 * Loads reminder events off the main thread and groups them by how many calendar days their start
 * lies from today. queryGroupedReminders reads every APP_EVENT row and drops rows whose
 * from_location is "traffic" or whose type is 0 or 3. Each kept row becomes a map with lowercase
 * keys and goes into the today, tomorrow, later or overdue bucket. Each bucket is then sorted by
 * sortReminders, and the buckets are appended in that fixed order, so callers read them by
 * position 0 to 3. The loader keeps no result of its own, so every start runs the query again.
 */
package com.lenovo.android.calendar.reminder;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.lenovo.android.calendar.craps.CalendarContract2.EventUris;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedReminderLoader extends AsyncTaskLoader<List<List<Map<String, Object>>>> {

    public GroupedReminderLoader(Context context) {
        super(context);
    }

    /**
     * Always forces a fresh query; no earlier result is cached and delivered instead.
     */
    @Override protected void onStartLoading() {
        forceLoad();
    }

    @Override protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Calling onStopLoading here cancels any load still running once the loader is reset.
     */
    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
    }

    @Override public List<List<Map<String, Object>>> loadInBackground() {

        List<List<Map<String, Object>>> groupedReminders = queryGroupedReminders();

        return groupedReminders;
    }

    /**
     * Builds the four buckets in one pass over the cursor, then sorts them and appends them. The
     * buckets are appended only after the whole cursor has been read, so an exception before that
     * point returns an empty outer list.
     */
    public List<List<Map<String, Object>>> queryGroupedReminders() {
        Cursor dbCursor = null;
        List<Map<String, Object>> toDayData = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> tomorrowDayData = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> otherDayData = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> overDayData = new ArrayList<Map<String, Object>>();
        List<List<Map<String, Object>>> resultList = new ArrayList<List<Map<String, Object>>>();
        int i = 0;
        try {

            // Null projection, selection and sort order return every column and row, and each
            // column below is then looked up by name.
            dbCursor = getContext().getContentResolver().query(EventUris.APP_EVENT, null, null, null, null);
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs and four empty buckets are returned. If query returns null, the
            // NullPointerException lands in the catch below.
            dbCursor.moveToFirst();
            while (!dbCursor.isAfterLast()) {
                i++;
                Long count = dbCursor.getLong(dbCursor.getColumnIndex("_id"));
                String title = dbCursor.getString(dbCursor.getColumnIndex("Title"));
                Long startTime = dbCursor.getLong(dbCursor.getColumnIndex("StartDate"));
                int state = dbCursor.getInt(dbCursor.getColumnIndex("state"));
                int hasalarm = dbCursor.getInt(dbCursor.getColumnIndex("HasAlarm"));
                int reminder = dbCursor.getInt(dbCursor.getColumnIndex("card_reminders"));
                String alarmtitle = dbCursor.getString(dbCursor.getColumnIndex("Description"));
                int alarm_type = dbCursor.getInt(dbCursor.getColumnIndex("alarm_type"));
                long nextalarmtime = dbCursor.getLong(dbCursor.getColumnIndex("next_alarm_time"));
                int type = dbCursor.getInt(dbCursor.getColumnIndex("type"));
                int alarm_time = dbCursor.getInt(dbCursor.getColumnIndex("alarm_time"));
                int islunar = dbCursor.getInt(dbCursor.getColumnIndex("state"));
                String reminderType = dbCursor.getString(dbCursor.getColumnIndex("from_location"));
                // A row is kept only when from_location is null or not "traffic", and type is
                // neither 0 nor 3.
                if ((reminderType == null || !reminderType.equals("traffic")) && (type != 0 && type != 3)) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                    // The pattern is switched to hours and minutes before formatting. A start at
                    // 14:05 local time gives "14:05".
                    format.applyPattern("HH:mm");
                    String lefttime = format.format(new Date(startTime));
                    Map<String, Object> itemMap = new HashMap<String, Object>();
                    itemMap.put("id", count);
                    itemMap.put("title", title);
                    itemMap.put("lefttime", lefttime);
                    itemMap.put("date", startTime);
                    itemMap.put("state", state);
                    itemMap.put("hasalarm", hasalarm);
                    itemMap.put("reminder", reminder);
                    itemMap.put("description", alarmtitle);
                    itemMap.put("alarmtype", alarm_type);
                    itemMap.put("nextalarmtime", nextalarmtime);
                    itemMap.put("type", type);
                    itemMap.put("alarmtime", alarm_time);
                    itemMap.put("islunar", islunar);
                    Date nowDate = new Date();
                    // Formatting and then parsing "yyyy-MM-dd" cuts both times down to local
                    // midnight, so only the calendar day counts. For example, a start at 09:00 two
                    // days ahead, seen at 23:00 today, gives 2 × 86,400,000 / 86,400,000 = 2.
                    format.applyPattern("yyyy-MM-dd");
                    String formatStartDate = format.format(new Date(startTime));
                    String formatNowDate = format.format(new Date(nowDate.getTime()));
                    long days = (format.parse(formatStartDate).getTime() - format.parse(formatNowDate).getTime()) / (1000 * 60 * 60 * 24);
                    // The four branches cover every long value, so each kept row goes into exactly
                    // one bucket.
                    if (days < 0) {
                        overDayData.add(itemMap);
                    } else if (days == 0) {
                        toDayData.add(itemMap);
                    } else if (days == 1) {
                        tomorrowDayData.add(itemMap);
                    } else if (days > 1) {
                        otherDayData.add(itemMap);
                    }
                }
                dbCursor.moveToNext();
            }
            sortReminders(toDayData);
            sortReminders(tomorrowDayData);
            sortReminders(otherDayData);
            sortReminders(overDayData);
            // Outer list order: index 0 today, 1 tomorrow, 2 two or more days ahead, 3 already
            // past.
            resultList.add(toDayData);
            resultList.add(tomorrowDayData);
            resultList.add(otherDayData);
            resultList.add(overDayData);


        }catch(Exception e){
            e.printStackTrace();
        }finally{
            // The cursor is closed on both the normal and the exception path.
            if(dbCursor != null){
                dbCursor.close();
            }
        }
        return resultList;
    }

    /**
     * Sorts the list in place. The casts below need "hasalarm" to be an Integer and
     * "nextalarmtime" and "id" to be Longs, as queryGroupedReminders stores them.
     */
    public void sortReminders(List<Map<String,Object>> reminders) {
        Collections.sort(reminders, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareReminders((Map<String,Object>)o1, (Map<String,Object>)o2);
            }
            public int compareReminders(Map<String,Object> o1, Map<String,Object> o2) {
                // Right side, return 1

                /*
                * Sort in order:
                * 1> Reminders with an alarm come first
                * 2> Reminders with a positive nextAlarmTime come first
                * 3> Then by nextAlarmTime asc, equal times by id asc
                * */
                int result = -1;
                // hasalarm values other than 0 or 1 match neither of the first two branches, so
                // such pairs are ordered by their times.
                if((Integer)o1.get("hasalarm") == 0 && (Integer)o2.get("hasalarm") == 1 ) {
                    result = 1;
                } else if((Integer)o1.get("hasalarm") == 1 && (Integer)o2.get("hasalarm") == 0 ){
                    result = -1;
                } else if((Long)o1.get("nextalarmtime") <= 0 && (Long)o2.get("nextalarmtime") > 0) {
                    result = 1;
                } else if((Long)o1.get("nextalarmtime") > 0 && (Long)o2.get("nextalarmtime") <= 0) {
                    result = -1;
                } else if(((Long)o1.get("nextalarmtime")).equals((Long)o2.get("nextalarmtime"))) {
                    // Equal times are ordered by ascending id. For ids 7 and 3 at the same time, 7
                    // >= 3 gives 1, so id 3 comes first.
                    if((Long)o1.get("id") >= (Long)o2.get("id")) {
                        result = 1;
                    } else {
                        result = -1;
                    }
                } else if((Long) o1.get("nextalarmtime") < (Long) o2.get("nextalarmtime")) {
                    result = -1;
                } else {
                    result = 1;
                }
                return result;
            }
        });
    }
}
