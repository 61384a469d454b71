/*
 * Shows a ReminderInfoFragment for the reminder id in the launching intent and tells the fragment
 * whether the launch came from a notification. Up is mapped to back, and resume and pause go to
 * the analytics tracker.
 */
package com.lenovo.android.calendar.reminder;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.lenovo.android.calendar.R;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

public class ReminderInfoActivity extends ActionBarActivity {

	private ReminderInfoFragment fragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_frame);
		getSupportActionBar().setDisplayOptions(12, 14);

		initFragment();

	}

	private void initFragment() {

		fragment = (ReminderInfoFragment) getFragmentManager()
				.findFragmentById(R.id.main_frame);
		// The id and delay flag are computed only when no fragment is attached; after recreation
		// the attached fragment is reused as it is.
		if (fragment == null) {
			Intent intent = getIntent();

			// The id stays -1 and delay stays false when there is no intent.
			long id = -1;
			boolean delay = false;
			if (intent != null) {
				id = intent.getLongExtra("id", -1);
				// A notification's intent carries "notification_id"; its presence is passed to the
				// fragment as the delay flag.
				delay = intent.hasExtra("notification_id");
			}
			fragment = ReminderInfoFragment.newInstance(id, delay);

		}

		FragmentTransaction transaction = this.getFragmentManager()
				.beginTransaction();
		// The replace runs for a reused fragment as well as for a new one.
		transaction.replace(R.id.main_frame, fragment);
		transaction.commit();

	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.getInstance().trackResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AnalyticsTracker.getInstance().trackPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The reference is cleared once the activity is destroyed, so the fragment is no longer
		// held through this field.
		fragment = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean b;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			b = true;
		} else {
			b = super.onOptionsItemSelected(item);
		}

		return b;
	}

}
