package com.lenovo.android.calendar;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import com.lenovo.android.calendar.extensions.PreferenceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time zones for a single-choice list. The short list holds the event's zone, the device's zone
 * and the zones used recently (kept in the preferences); showAllTimezones switches to every zone,
 * ordered by offset. Labels show the offset at the event's start.
 */
public class TimeZoneAdapter extends ArrayAdapter<TimeZoneAdapter.TimeZoneItem> {
    private static final String KEY_RECENT = "preferences_recent_timezones";
    private static final int MAX_RECENT = 3;

    private final Context context;
    private String currentId;
    private long time;
    private boolean showingAll;

    public class TimeZoneItem {
        public final String id;

        TimeZoneItem(String id) {
            this.id = id;
        }

        int getOffset() {
            return TimeZone.getTimeZone(id).getOffset(time);
        }

        @Override
        public String toString() {
            TimeZone zone = TimeZone.getTimeZone(id);
            int minutes = Math.abs(getOffset()) / 60000;
            return String.format(Locale.US, "GMT%s%02d:%02d ", getOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60)
                    + zone.getDisplayName(zone.inDaylightTime(new java.util.Date(time)), TimeZone.LONG);
        }
    }

    public TimeZoneAdapter(Context context, String timezoneId, long millis) {
        super(context, android.R.layout.select_dialog_singlechoice);
        this.context = context;
        currentId = timezoneId;
        time = millis;
        loadShortList();
    }

    private void loadShortList() {
        LinkedHashSet<String> ids = new LinkedHashSet<String>();
        ids.add(currentId);
        ids.add(TimeZone.getDefault().getID());
        ids.addAll(getRecent());
        clear();
        for (String id : ids) {
            add(new TimeZoneItem(id));
        }
    }

    private ArrayList<String> getRecent() {
        String saved = PreferenceUtil.getSharedPreferences(context).getString(KEY_RECENT, "");
        ArrayList<String> ids = new ArrayList<String>();
        if (!TextUtils.isEmpty(saved)) {
            ids.addAll(Arrays.asList(saved.split(",")));
        }
        return ids;
    }

    public void saveRecentTimezone(String id) {
        ArrayList<String> ids = getRecent();
        ids.remove(id);
        ids.add(0, id);
        while (ids.size() > MAX_RECENT) {
            ids.remove(ids.size() - 1);
        }
        SharedPreferences.Editor editor = PreferenceUtil.getSharedPreferences(context).edit();
        editor.putString(KEY_RECENT, TextUtils.join(",", ids)).apply();
    }

    public void showAllTimezones() {
        ArrayList<TimeZoneItem> items = new ArrayList<TimeZoneItem>();
        for (String id : TimeZone.getAvailableIDs()) {
            items.add(new TimeZoneItem(id));
        }
        Collections.sort(items, new Comparator<TimeZoneItem>() {
            @Override
            public int compare(TimeZoneItem a, TimeZoneItem b) {
                int byOffset = Integer.compare(a.getOffset(), b.getOffset());
                return byOffset != 0 ? byOffset : a.id.compareTo(b.id);
            }
        });
        clear();
        addAll(items);
        showingAll = true;
    }

    public boolean isShowingAllTimezones() {
        return showingAll;
    }

    /** The row of a zone id, or -1 when the list does not hold it. */
    public int getRowById(String id) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public void setCurrentTimezone(String id) {
        currentId = id;
        if (getRowById(id) < 0) {
            insert(new TimeZoneItem(id), 0);
        }
    }

    public void setTime(long millis) {
        time = millis;
        notifyDataSetChanged();
    }
}
