package com.lenovo.android.calendar.selectevent;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.lenovo.android.calendar.vcalendar.event.CalendarEvent;

import java.util.ArrayList;

/** Loads every live event of the system calendar, by start time. */
public class EventLoader extends AsyncTaskLoader<ArrayList<CalendarEvent>> {

    public EventLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public ArrayList<CalendarEvent> loadInBackground() {
        return CalendarEvent.query(getContext(), null, null);
    }
}
