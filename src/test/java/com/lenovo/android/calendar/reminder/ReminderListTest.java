package com.lenovo.android.calendar.reminder;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.lenovo.android.calendar.craps.CalendarContract2.EventUris;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ReminderListTest {
    private static final long DAY = 86400000L;

    private void insert(ContentResolver resolver, int type, String title, long start, int hasAlarm,
            long nextAlarm, String fromLocation) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("Title", title);
        values.put("StartDate", start);
        values.put("HasAlarm", hasAlarm);
        values.put("next_alarm_time", nextAlarm);
        values.put("from_location", fromLocation);
        resolver.insert(EventUris.APP_EVENT, values);
    }

    private String titles(List<Map<String, Object>> bucket) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> item : bucket) {
            sb.append(item.get("title")).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void loaderGroupsItemsByDayAndLeavesCardsFlightsAndTrafficOut() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long now = System.currentTimeMillis();
        insert(resolver, 1, "today-off", now, 0, 0, null);
        insert(resolver, 1, "today-on", now, 1, now + DAY, null);
        insert(resolver, 1, "tomorrow", now + DAY, 1, now + DAY, null);
        insert(resolver, 4, "later", now + 5 * DAY, 1, now + 5 * DAY, null);
        insert(resolver, 5, "overdue", now - 3 * DAY, 0, -1, null);
        insert(resolver, 0, "card", now, 1, now + DAY, null);
        insert(resolver, 3, "flight", now, 1, now + DAY, null);
        insert(resolver, 1, "traffic", now, 1, now + DAY, "traffic");

        List<List<Map<String, Object>>> groups =
                new GroupedReminderLoader(RuntimeEnvironment.getApplication()).queryGroupedReminders();

        assertEquals(4, groups.size());
        // within a day, items whose alarm is on come first
        assertEquals("today-on today-off", titles(groups.get(0)));
        assertEquals("tomorrow", titles(groups.get(1)));
        assertEquals("later", titles(groups.get(2)));
        assertEquals("overdue", titles(groups.get(3)));
    }
}
