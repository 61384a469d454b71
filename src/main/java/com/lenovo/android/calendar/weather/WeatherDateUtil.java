package com.lenovo.android.calendar.weather;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Some data util by weather system.
 */
public abstract class WeatherDateUtil {
    /**
     * Get the formated time corresponding to the format
     *
     * @param epochTime The timestamp in seconds.
     * @param format    The formatter definition
     * @return Format time
     */
    public static String formatEpoch(final long epochTime, final String format) {
        // Without setTimeZone, the pattern is applied in the default locale and the default time
        // zone.
        SimpleDateFormat sdf = new SimpleDateFormat(format);

        Date objective = new Date();
        // The input is in seconds and Date takes milliseconds, so 1700000000 becomes
        // 1700000000000. The product uses long arithmetic because epochTime is long.
        objective.setTime(1000 * epochTime);
        return sdf.format(objective);
    }

    /**
     * Formatting the timestamp on the specified time zone
     *
     * @param epochTime The timestamp in seconds.
     * @param format    The formatter definition
     * @param timeZone  The time zone
     * @return Format time
     */
    public static String formatEpochInZone(final long epochTime, final String format, final int timeZone) {
        String strHour;
        if (timeZone >= 0) {
            // timeZone is a whole-hour offset. The "GMT+h" id needs an explicit plus sign, while
            // String.format already prints the minus for negative values. So 8 gives "GMT+8" and
            // -5 gives "GMT-5". An id TimeZone cannot parse, such as "GMT+30", yields plain GMT.
            strHour = String.format("+%d", timeZone);
        } else {
            strHour = String.format("%d", timeZone);
        }
        TimeZone zone = TimeZone.getTimeZone("GMT" + strHour);

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(zone);

        Date objective = new Date();
        objective.setTime(1000 * epochTime);
        return sdf.format(objective);
    }

    /**
     * Get the start time of the day which the current time corresponding to
     *
     * @param timeZone The time zone
     * @return The start time of the day
     */
    public static long getDayStartSeconds(final int timeZone) {
        String strHour;
        if (timeZone >= 0) {
            strHour = String.format("+%d", timeZone);
        } else {
            strHour = String.format("%d", timeZone);
        }
        TimeZone zone = TimeZone.getTimeZone("GMT" + strHour);

        Calendar mask = Calendar.getInstance();
        mask.setTimeZone(zone);

        mask.setTimeInMillis(new Date().getTime());
        // The fields are set in the given zone. For timeZone 8, the result is midnight in GMT+8,
        // which is 16:00 UTC of the previous day.
        mask.set(Calendar.HOUR_OF_DAY, 0);
        mask.set(Calendar.MINUTE, 0);
        mask.set(Calendar.SECOND, 0);
        mask.set(Calendar.MILLISECOND, 0);

        // The milliseconds are set to zero, so converting to seconds is exact.
        return mask.getTimeInMillis() / 1000;
    }

    /**
     * Get the end time of the day which the current time corresponding to
     *
     * @param timeZone The time zone
     * @return The end time of the day
     */
    public static long getDayEndSeconds(final int timeZone) {
        String strHour;
        if (timeZone >= 0) {
            strHour = String.format("+%d", timeZone);
        } else {
            strHour = String.format("%d", timeZone);
        }
        TimeZone zone = TimeZone.getTimeZone("GMT" + strHour);

        Calendar mask = Calendar.getInstance();
        mask.setTimeZone(zone);

        mask.setTimeInMillis(new Date().getTime());
        mask.set(Calendar.HOUR_OF_DAY, 23);
        mask.set(Calendar.MINUTE, 59);
        mask.set(Calendar.SECOND, 59);
        mask.set(Calendar.MILLISECOND, 999);

        // Integer division drops the 999 ms, so the result is the last whole second of the day. In
        // a fixed-offset zone it equals the start of day plus 86399.
        return mask.getTimeInMillis() / 1000;
    }

    /**
     * Whether the specified time is today
     *
     * @param epochTime The timestamp in seconds.
     * @param timeZone  The time zone
     * @return true if is today, false if not.
     */
    public static boolean isToday(final long epochTime, final int timeZone) {
        long start = getDayStartSeconds(timeZone);
        long end = getDayEndSeconds(timeZone);

        // Both bounds are inclusive. The start and end calls each read the current time
        // separately.
        return (epochTime >= start) && (epochTime <= end);
    }

    /**
     * Get corresponding to the number of week days
     *
     * @param wday Index from 0 to 6 (Sunday is 0, Monday is 1, ..., Saturday is 6)
     * @return String for the weekday in the current locale
     */
    public static String getWeekdayName(final Context context, final int wday) {

        // Calendar numbers Sunday as 1, so wday 0..6 maps to Calendar constants 1..7. Any other
        // value falls back to Sunday. The context argument is not read.
        switch (wday) {
            case 0:
                return DateUtils.getDayOfWeekString(Calendar.SUNDAY, 1);
            case 1:
                return DateUtils.getDayOfWeekString(Calendar.MONDAY, 1);
            case 2:
                return DateUtils.getDayOfWeekString(Calendar.TUESDAY, 1);
            case 3:
                return DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, 1);
            case 4:
                return DateUtils.getDayOfWeekString(Calendar.THURSDAY, 1);
            case 5:
                return DateUtils.getDayOfWeekString(Calendar.FRIDAY, 1);
            case 6:
                return DateUtils.getDayOfWeekString(Calendar.SATURDAY, 1);
            default:
                return DateUtils.getDayOfWeekString(Calendar.SUNDAY, 1);
        }
    }
}
