package com.lenovo.android.calendar.vcalendar.event;

import android.content.ContentUris;
import android.content.Context;
import android.provider.CalendarContract.Events;

/** Deletes an event of the system calendar. */
public class EventDeleter {

    /** @return whether a row was deleted */
    public static boolean delete(Context context, int id) {
        return context.getContentResolver().delete(
                ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null) > 0;
    }
}
