/*
 * Turns a yyyyMMdd day string into start and end times in seconds since the epoch, covering that
 * day in the default time zone.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateRange {

    public long start;

    public long end;

    public DateRange(String timeline) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Date parse = format.parse(timeline);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(parse);
            start = calendar.getTimeInMillis() / 1000;
            // The end is 23 h 59 min 59 s after the start. On a day with no clock shift that makes
            // end equal to start plus 86399.
            calendar.add(Calendar.HOUR_OF_DAY, 23);
            calendar.add(Calendar.SECOND, 59);
            calendar.add(Calendar.MINUTE, 59);
            end = calendar.getTimeInMillis() / 1000;
        } catch (ParseException e) {
            // When the string does not parse, both start and end stay 0.
            e.printStackTrace();
        }
    }
}
