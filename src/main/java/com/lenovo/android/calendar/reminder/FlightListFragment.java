/*
 * Lists flight reminders loaded by FlightLoader through loader id 0 and shows an empty message
 * when there are none. showFlights copies each result into the adapter's backing list and notifies
 * it. A swipe deletes the row through the content resolver, cancels its alarm and restarts the
 * loader; a click opens the detail activity with the row id; the feedback button opens the SMS
 * template screen.
 */
package com.lenovo.android.calendar.reminder;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.craps.CalendarContract2.EventUris;
import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.common.CmccCountdown;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

import lenovo.widget.SwipeToDeleteListener;
import lenovo.widget.SwipeToDeleteListener.SwipeDeleteCallback;

public class FlightListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<ReminderInfo>>, View.OnClickListener, AdapterView.OnItemLongClickListener{
	
	/**
	 * Backing list owned by the adapter; showFlights clears and refills it in place instead of
	 * replacing it.
	 */
	ArrayList<ReminderInfo> flights;
	FlightListAdapter adapter;
	TextView emptyText;
	LinearLayout emptyLayout;
	LinearLayout feedbackButton;
	
	private SwipeToDeleteListener swipeListener;
	
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.creditcard_flight_list, null);
		emptyLayout = (LinearLayout)view.findViewById(R.id.empty_layout);
		emptyText = (TextView)view.findViewById(R.id.empty_text);
		feedbackButton = (LinearLayout)view.findViewById(R.id.feedback_button);
		
		// The feedback view is hidden when the countdown check returns true.
		if(CmccCountdown.isEnabled()) {
			View feedback = view.findViewById(R.id.feedback);
			feedback.setVisibility(View.GONE);
		}
		feedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AnalyticsTracker.getInstance().trackEvent("FlightList", "click_sms_feedback_btn", null, -1);
				Intent intent = new Intent(getActivity(), SmsTemplateActivity.class);
				getActivity().startActivity(intent);
			}
		});
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView listView = getListView();
		
		// Until the preference is set, the empty message adds a second paragraph of extra
		// guidance.
		boolean isRead = PreferenceUtil.getBoolean(getActivity(), "preferences_read_sms", false);
		if(!isRead) {
			emptyText.setText(getString(R.string.no_trip) + "\n\n" + getString(R.string.ampty_fly_text));
		} else {
			emptyText.setText(getString(R.string.no_trip));
		}
		
		flights = new ArrayList<ReminderInfo>();
		adapter = new FlightListAdapter(getActivity(), flights);
		listView.setAdapter(adapter);
		
		swipeListener = new SwipeToDeleteListener(listView, new SwipeDeleteCallback() {
			@Override
			public void onSwipeDelete(ListView listView, View listItemView,
					int itemHeight, int position) {
				AnalyticsTracker.getInstance().trackEvent("FlightList", "swipe_delete_item", null, -1);
		    	// The id comes from the adapter, so it is -1 for a null item.
		    	long id = adapter.getItemId(position);
		    	Uri uri = Uri.parse(EventUris.APP_EVENT_FLIGHT + "/" + id);
		    	// The delete runs synchronously on the main thread before the alarm is cancelled
		    	// and the list reloaded.
		    	getActivity().getContentResolver().delete(uri, null, null);
		    	ReminderUtils.cancelFlyAlarm(getActivity(), id);
		    	getLoaderManager().restartLoader(0, null, FlightListFragment.this);
			}
		});
		listView.setOnTouchListener(swipeListener);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The first resume creates the loader; later resumes reuse it, and because FlightLoader
		// forces a load on every start, restarts re-query the rows.
		getLoaderManager().initLoader(0, null, this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public Loader<List<ReminderInfo>> onCreateLoader(int id, Bundle args) {
		FlightLoader loader = new FlightLoader(getActivity());
	 	// Results are delivered at most once per 500 ms.
	 	loader.setUpdateThrottle(500L);
        return loader;
	}


	@Override
	public void onLoadFinished(Loader<List<ReminderInfo>> loader, List<ReminderInfo> infos) {
		showFlights(loader, infos);
	}
	
	/**
	 * infos must be non-null; FlightLoader returns an empty list, never null.
	 */
	public void showFlights(Loader<List<ReminderInfo>> loader, List<ReminderInfo> infos) {
		flights.clear();
		if(!infos.isEmpty()) {
			flights.addAll(infos);
			emptyLayout.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.VISIBLE);
		}

		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<List<ReminderInfo>> arg0) {
	}
	
	
	@Override
	public void onListItemClick(ListView listView, View v, int position,
			long id) {
		// Rows without an id (getItemId -1) open nothing.
		if(id != -1L) {
    		AnalyticsTracker.getInstance().trackEvent("FlightList", "click_list_item", null, -1);
    		Intent intent = new Intent(getActivity(), FlyDetialActivity.class);
    		intent.putExtra("id", id);
    		getActivity().startActivity(intent);
    	}
	}
	

	@Override
	public void onClick(View v) {
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}
