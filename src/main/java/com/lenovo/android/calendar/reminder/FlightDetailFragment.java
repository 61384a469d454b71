/*
 * Shows a single flight reminder row, chosen by the id in the fragment arguments, and lets the
 * user change its time or delete it. onAttach creates the query handler and message handler,
 * onCreateView binds the views, and onActivityCreated starts an async query whose onQueryComplete
 * fills the views, attaches a time picker and starts AirportCityThread. That thread matches the
 * departure and arrival text against a city list and posts weather lists back as messages 1 and 2,
 * which handleMessage turns into gallery adapters. A picked time is written as StartDate by an
 * async update, whose completion reschedules the alarm and re-queries.
 */
package com.lenovo.android.calendar.reminder;

import android.app.Activity;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2.EventUris;
import com.lenovo.android.calendar.extensions.TimePicker2;
import com.lenovo.android.calendar.extensions.TimePicker2.TimeSelectionListener;
import com.lenovo.android.calendar.extensions.WeatherHelper;
import com.lenovo.android.calendar.extensions.WeatherHelper.WeatherInfo;

import java.util.List;

public class FlightDetailFragment extends Fragment implements Handler.Callback {

	/**
	 * Created in onAttach with this fragment as callback on the main thread, so weather lists
	 * posted from AirportCityThread reach handleMessage on the thread that may touch the
	 * galleries.
	 */
	Handler handler;
	private Activity activity;
	/**
	 * Row id from the "id" argument, or -1 when absent; every query, update and delete URI is
	 * built from it.
	 */
	private long eventId;
	AsyncQueryHandler queryHandler;
	
	private TextView titleView;
	private TextView dateView;
	private TextView timeView;
	private TextView detailView;
	private TextView fromView;
	private TextView toView;
	private Gallery weatherGallery1;
	private Gallery weatherGallery2;
	private TimePicker2 timePicker;
	/**
	 * Start time of the flight, set only in onQueryComplete; onTimeSelected changes its hour and
	 * minute, so a selection needs a completed query first.
	 */
	private Time time;
	
    /**
     * Creates a new fragment with given arguments.
     */
	public static FlightDetailFragment newInstance(long id) {
        FlightDetailFragment fragment = new FlightDetailFragment();
        Bundle args = new Bundle();
        // The key "id" must match the one read back in onCreate.
        args.putLong("id", id);
        fragment.setArguments(args);
        return fragment;
    }
	
	/**
	 * Delete runs asynchronously; onDeleteComplete then cancels the alarm and finishes the hosting
	 * activity, so this needs onAttach to have created queryHandler.
	 */
	public void deleteEvent() {
		Uri uri = Uri.parse(EventUris.APP_EVENT_FLIGHT + "/" + eventId);
		queryHandler.startDelete(0, null, uri, null, null);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// What 1 carries departure-city weather and 2 arrival-city weather; a null list or missing
		// gallery leaves the gallery unchanged.
		switch (msg.what) {
		case 1:
			List<WeatherInfo> infos = (List<WeatherInfo>) msg.obj;
			if(weatherGallery1 != null && infos != null) {
				weatherGallery1.setAdapter(new FlightWeatherAdapter(activity, infos));
			}
			break;
		case 2:
			List<WeatherInfo> infos2 = (List<WeatherInfo>) msg.obj;
			if(weatherGallery2 != null && infos2 != null) {
				weatherGallery2.setAdapter(new FlightWeatherAdapter(activity, infos2));
			}
			break;
		}
		return false;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// Built from the attached activity's content resolver; completions are delivered to
		// DetailQueryHandler's callbacks below.
		this.queryHandler = new DetailQueryHandler(activity);
		this.handler = new Handler(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eventId = getArguments().getLong("id", -1L);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fly_detial_layout, null, false);
		titleView = (TextView)v.findViewById(R.id.title);
		dateView = (TextView)v.findViewById(R.id.date);
		timeView = (TextView)v.findViewById(R.id.time);
		detailView = (TextView)v.findViewById(R.id.detial);
		fromView = (TextView)v.findViewById(R.id.from_location);
		toView = (TextView)v.findViewById(R.id.to_location);
		weatherGallery1 = (Gallery)v.findViewById(R.id.weather1);
		weatherGallery2 = (Gallery)v.findViewById(R.id.weather2);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Uri uri = Uri.parse(EventUris.APP_EVENT_FLIGHT + "/" + eventId);
		// Token and cookie are unused; the single row arrives in onQueryComplete.
		queryHandler.startQuery(0, null, uri, null, null, null, null);
	}
	
    /**
     * Background lookup that finds a known city at the start of each location string and fetches
     * its weather list off the main thread.
     */
    private class AirportCityThread extends Thread {
    	
    	Context context;
    	String fromLocation;
    	String toLocation;
    	
    	public AirportCityThread(Context context, String fromLocation, String toLocation) {
    		this.context = context;
    		this.fromLocation = fromLocation;
    		this.toLocation = toLocation;
    	}
    	
		@Override
		public void run() {
			// The label array is read through the fragment's resources, so the fragment must still
			// be attached when the thread runs.
			String[] citys = getResources().getStringArray(R.array.airport_city_labels);
			if(citys != null) {
				if(!TextUtils.isEmpty(fromLocation) && fromLocation.length() > 1) {
					// Tries prefixes from two characters up and stops at the first that equals a
					// list entry, so the shortest match wins: for "ABCD" it tests "AB", "ABC",
					// then "ABCD".
					for(int i = 2; i <= fromLocation.length(); i++) {
						String city = fromLocation.substring(0, i);
						boolean found = false;
						for(String cityTemp:citys) {
							if(cityTemp.equals(city)) {
								found = true;
								break;
							}
						}
						if(found) {
							List<WeatherInfo> infos = WeatherHelper.getWeatherListByCity(context, city);
							// Message 1 hands the list to handleMessage on the main thread, even
							// when the weather helper returns null.
							handler.sendMessage(handler.obtainMessage(1, infos));
							break;
						}
					}
				}
				
				if(!TextUtils.isEmpty(toLocation) && toLocation.length() > 1) {
					for(int i = 2; i <= toLocation.length(); i++) {
						String city = toLocation.substring(0, i);
						boolean found = false;
						for(String cityTemp:citys) {
							if(cityTemp.equals(city)) {
								found = true;
								break;
							}
						}
						if(found) {
							List<WeatherInfo> infos = WeatherHelper.getWeatherListByCity(context, city);
							// Same search for the arrival location, posted as message 2.
							handler.sendMessage(handler.obtainMessage(2, infos));
							break;
						}
					}
				}
			}
		}
    }
	
	private class DetailQueryHandler extends AsyncQueryHandler {
		
		public DetailQueryHandler(Context context) {
			super(context.getContentResolver());
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// Only the first row is used; an empty or null cursor leaves the views as they were.
			if(cursor != null && cursor.moveToFirst()) {
				String title = cursor.getString(cursor.getColumnIndex("Title"));
				String fly_id = cursor.getString(cursor.getColumnIndex("flight_id"));
				int org = cursor.getInt(cursor.getColumnIndex("org"));
				// Airline icon resource is chosen from the org code and drawn left of the title.
				int resId = ReminderUtils.getFlyIconResId(org);
				Drawable icon = activity.getResources().getDrawable(resId);
				titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
				long stratTime = cursor.getLong(cursor.getColumnIndex("StartDate"));
				titleView.setText(title + " " + fly_id);
				// Date line shows date and weekday; the separate time line below uses 24-hour
				// format.
				int flags = DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_WEEKDAY;
		    	String date = DateUtils.formatDateTime(activity, stratTime, flags);
		    	dateView.setText(date);
		    	String timeText = DateUtils.formatDateTime(activity, stratTime, DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_24HOUR);
		    	timeView.setText(timeText);
		    	String detial = cursor.getString(cursor.getColumnIndex("Description"));
		    	detailView.setText(detial);
		    	
		    	time = new Time();
		    	time.set(stratTime);
		    	// The picker starts at the flight's hour and minute, and its selection goes to
		    	// timeSetListener.
		    	timePicker = new TimePicker2(getActivity(), R.layout.goto_time_picker, timeSetListener, time.hour, time.minute);
		    	timePicker.attachTo(timeView);
		    	
		    	String fromLocation = cursor.getString(cursor.getColumnIndex("from_location"));
		    	String toLocation = cursor.getString(cursor.getColumnIndex("to_location"));
		    	fromView.setText(getString(R.string.from_text, fromLocation));
		    	toView.setText(getString(R.string.to_text, toLocation));
		    	
		    	// Each completed query starts a new thread, including the re-query after a time
		    	// update.
		    	AirportCityThread cityThread = new AirportCityThread(activity, fromLocation, toLocation);
		    	cityThread.start();
			}
			// Closed in both branches so an empty cursor is released too.
			if(cursor != null) {
				cursor.close();
			}
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			Uri uri = Uri.parse(EventUris.APP_EVENT_FLIGHT + "/" + eventId);
			// Alarm is rescheduled from the updated row, then the query runs again so the views
			// show the new time.
			ReminderUtils.updateFlyAlarm(activity, eventId);
			queryHandler.startQuery(0, null, uri, null, null, null, null);
		}

		@Override
		protected void onDeleteComplete(int token, Object cookie, int result) {
			ReminderUtils.cancelFlyAlarm(activity, eventId);
			// Skipped when the activity is already finishing.
			if(activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}
	
	private TimeSelectionListener timeSetListener = new TimeSelectionListener() {
		@Override
		public void onTimeSelected(int hour, int minute) {
			// Only hour and minute change; the date from the original start is kept, and
			// normalize(true) recomputes the other fields ignoring DST before conversion to
			// milliseconds.
			time.hour = hour;
			time.minute = minute;
			time.normalize(true);
			Uri uri = Uri.parse(EventUris.APP_EVENT_FLIGHT + "/" + eventId);
			ContentValues values = new ContentValues();
	        values.put("StartDate", time.toMillis(true));
	        queryHandler.startUpdate(0, null, uri, values, null, null);
		}
	};
	
	private class FlightWeatherAdapter extends ArrayAdapter<WeatherInfo> {
		
		LayoutInflater inflater;
		
		public FlightWeatherAdapter(Context context, List<WeatherInfo> objects) {
			// Resource id 0 because getView inflates its own row layout.
			super(context, 0, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.fly_detial_weather_item, parent, false);
			}
			
			TextView dateView = (TextView)convertView.findViewById(R.id.date);
			TextView weatherView = (TextView)convertView.findViewById(R.id.weather);
			TextView tempView = (TextView)convertView.findViewById(R.id.temp);
			
			WeatherInfo info = getItem(position);
			// epochDate is multiplied by 1000 to give the milliseconds that DateUtils expects.
			dateView.setText(DateUtils.formatDateTime(getContext(), info.epochDate * 1000L, DateUtils.FORMAT_NUMERIC_DATE));
			weatherView.setText(info.weatherDay);
			// The format string receives the minimum temperature first, then the maximum.
			tempView.setText(getString(R.string.weather_temp, info.minTemperature, info.maxTemperature));
			
			return convertView;
		}
	}
}
