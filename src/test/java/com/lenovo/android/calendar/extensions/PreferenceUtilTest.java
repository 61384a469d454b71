package com.lenovo.android.calendar.extensions;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceUtilTest {

    private static final int MON_2024_01_01 = 2460311;

    @Test
    public void weeksFollowTheFirstDayOfWeek() {
        // weeks from Monday: Wednesday 3 Jan 2024 lies in the week of Monday 1 Jan
        int week = PreferenceUtil.getWeeksSinceEpoch(MON_2024_01_01 + 2, Time.MONDAY);
        assertEquals(MON_2024_01_01, PreferenceUtil.getJulianMonday(week));
        assertEquals(week + 1, PreferenceUtil.getWeeksSinceEpoch(MON_2024_01_01 + 7, Time.MONDAY));
        // weeks from Sunday: Saturday 6 Jan closes the week of 1 Jan, Sunday 7 Jan opens the next
        int saturday = PreferenceUtil.getWeeksSinceEpoch(MON_2024_01_01 + 5, Time.SUNDAY);
        int sunday = PreferenceUtil.getWeeksSinceEpoch(MON_2024_01_01 + 6, Time.SUNDAY);
        assertEquals(MON_2024_01_01, PreferenceUtil.getJulianMonday(saturday));
        assertEquals(saturday + 1, sunday);

        Time time = new Time("UTC");
        PreferenceUtil.setJulianDay(time, MON_2024_01_01 + 74);
        assertEquals("2024-03-15", time.format("%Y-%m-%d"));
        // the month pager's page 0 is January 1970
        assertEquals(54 * 12 + 2, PreferenceUtil.getMonthPosition(time, "UTC"));
    }

    @Test
    public void settingsShareOneFile() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceUtil.getDefaultPreferences(context).edit()
                .putString("preferences_week_start_day", "2").putBoolean("preferences_show_lunar", false).commit();
        // Calendar's Monday (2) is Time's Monday (1)
        assertEquals(Time.MONDAY, PreferenceUtil.getFirstDayOfWeek(context));
        assertEquals(false, PreferenceUtil.isLunarDayShown(context));
        PreferenceUtil.putLong(context, "time_offset_of_net", 42L);
        assertEquals(42L, PreferenceUtil.getSharedPreferences(context).getLong("time_offset_of_net", 0L));
    }
}
