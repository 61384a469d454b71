/*
 * Loads every flight row from the content provider on a background thread as ReminderInfo objects
 * sorted by their natural order. No result is cached, so each start of the loader forces a new
 * query, and stopping or resetting cancels any load in progress.
 */
package com.lenovo.android.calendar.reminder;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.lenovo.android.calendar.craps.CalendarContract2.EventUris;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FlightLoader extends AsyncTaskLoader<List<ReminderInfo>> {
	
	public FlightLoader(Context context) {
		super(context);
	}

	/**
	 * Handles a request to start the Loader.
	 */
	@Override
	protected void onStartLoading() {
		// Called on each start; with no cached data, every start runs a full query.
		forceLoad();
	}

	/**
	 * Handles a request to stop the Loader.
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}

	/**
	 * Handles a request to completely reset the Loader.
	 */
	@Override
	protected void onReset() {
		// Reset also stops, cancelling a pending load.
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();
	}

	@Override
	public List<ReminderInfo> loadInBackground() {
		return loadFlights();
	}
	
	public List<ReminderInfo> loadFlights() {
		List<ReminderInfo> infos = new ArrayList<ReminderInfo>();
		Cursor cursor = null;
		
		try {
			// All rows and columns, unordered; the order is set by the sort below.
			cursor = getContext().getContentResolver().query(EventUris.APP_EVENT_FLIGHT, null, null, null, null);
			if (cursor != null) {
                while(cursor.moveToNext()) {
                	ReminderInfo info = new ReminderInfo();
                	info.id = cursor.getLong(cursor.getColumnIndex("_id"));
                	info.title = cursor.getString(cursor.getColumnIndex("Title"));
                	info.description = cursor.getString(cursor.getColumnIndex("Description"));
                	info.startDate = cursor.getLong(cursor.getColumnIndex("StartDate"));
                	info.hasAlarm = cursor.getInt(cursor.getColumnIndex("HasAlarm"));
                	info.fromLocation = cursor.getString(cursor.getColumnIndex("from_location"));
                	info.toLocation = cursor.getString(cursor.getColumnIndex("to_location"));
                	info.flightId = cursor.getString(cursor.getColumnIndex("flight_id"));
                	info.org = cursor.getInt(cursor.getColumnIndex("org"));
                	// Icon id is resolved here so the list adapter can draw it without the org
                	// mapping.
                	info.iconResId = ReminderUtils.getFlyIconResId(info.org);
                	infos.add(info);
                }
            }
		}  catch (Exception e){
            e.printStackTrace();
        } finally {
            if (cursor != null) {
            	cursor.close();
            }
        }
		
		if(!infos.isEmpty()) {
			// Order comes from ReminderInfo's own compareTo.
			Collections.sort(infos);
		}
		return infos;
	}
}
