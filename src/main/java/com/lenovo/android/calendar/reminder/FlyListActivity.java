/*
 * Hosts the flight reminder list fragment in main_frame, with Up mapped to back and resume and
 * pause reported to the analytics tracker.
 */
package com.lenovo.android.calendar.reminder;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lenovo.android.calendar.R;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

public class FlyListActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.main_frame);

		getSupportActionBar().setDisplayOptions(12, 14);

		initFragment();

	}

	/**
	 * Reuses an attached list fragment or creates one, then replaces main_frame's content with it.
	 */
	private void initFragment() {
		FlightListFragment mFly = null;

		mFly = (FlightListFragment) getFragmentManager().findFragmentById(
				R.id.main_frame);
		if (mFly == null) {
			mFly = new FlightListFragment();
		}

		FragmentTransaction transaction = this.getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.main_frame, mFly);
		transaction.commit();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Adds no menu items of its own.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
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
