/*
 * Shows the details of one flight reminder for the intent's "id" extra in main_frame, and passes
 * the delete action to the fragment. When it is launched from a notification, that reminder's
 * alarm and notification are cancelled first.
 */
package com.lenovo.android.calendar.reminder;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lenovo.android.calendar.R;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

public class FlyDetialActivity extends ActionBarActivity {

	private FlightDetailFragment fragment;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main_frame);
		getSupportActionBar().setDisplayOptions(12, 14);
		setTitle(R.string.fly_detial_title);
		fragment = (FlightDetailFragment) getFragmentManager()
				.findFragmentById(R.id.main_frame);
		// This block runs only when no fragment is attached, so the id is read and the alarm and
		// notification are cancelled on first creation, not after recreation.
		if (fragment == null) {
			Intent intent = getIntent();
			long id = intent.getLongExtra("id", -1);
			if (intent.hasExtra("notification_id")) {
				ReminderUtils.cancelAlarm(this, id, "action.start_fly_alarm");
				ReminderUtils.cancelNotification(this, id, "action.start_fly_alarm");
			}
			fragment = FlightDetailFragment.newInstance(id);
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.main_frame, fragment);
			transaction.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The delete action is always offered, whatever the id.
		getMenuInflater().inflate(R.menu.actionbar_delete, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (item.getItemId() == R.id.action_delete) {
			// After deleteEvent the item also goes to the superclass, whose return value is what
			// gets reported.
			fragment.deleteEvent();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.getInstance().trackResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.getInstance().trackPause(this);
	}
}
