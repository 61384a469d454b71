package com.lenovo.android.calendar.extensions;

import android.content.Context;
import android.icu.util.ChineseCalendar;

import java.util.Locale;

/**
 * Date texts for the birthday detail rows: the solar date of a lunar date, and the lunar text of
 * a solar date.
 */
public class SolarDateUtil {

    /**
     * The solar date of a lunar date (1-based lunar month, not a leap month) as "yyyy-MM-dd", the
     * form BirthdayUtils.parseBirthDate reads.
     */
    public static String getSolarDateString(int lunarYear, int lunarMonth, int lunarDay) {
        ChineseCalendar chinese = new ChineseCalendar();
        chinese.clear();
        // The Chinese calendar counts extended years from 2637 BC, so 2024 is extended year 4661.
        chinese.set(ChineseCalendar.EXTENDED_YEAR, lunarYear + 2637);
        chinese.set(ChineseCalendar.MONTH, lunarMonth - 1);
        chinese.set(ChineseCalendar.IS_LEAP_MONTH, 0);
        chinese.set(ChineseCalendar.DAY_OF_MONTH, lunarDay);
        android.icu.util.Calendar solar = android.icu.util.Calendar.getInstance();
        solar.setTimeInMillis(chinese.getTimeInMillis());
        return String.format(Locale.US, "%04d-%02d-%02d", solar.get(android.icu.util.Calendar.YEAR),
                solar.get(android.icu.util.Calendar.MONTH) + 1,
                solar.get(android.icu.util.Calendar.DAY_OF_MONTH));
    }

    /**
     * The lunar date text of a solar date; the month is 0-based.
     */
    public static String getLunarDateString(Context context, int year, int month, int day) {
        LunarCalendarUtil lunarUtil = LunarCalendarUtil.getInstance(context);
        return lunarUtil.getLunarDateText(lunarUtil.solarToLunar(year, month, day));
    }
}
