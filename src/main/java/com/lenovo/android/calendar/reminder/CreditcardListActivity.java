/*
 * Hosts the credit card reminder list in the main_frame container, opens the reminder editor from
 * the add action, maps Up to back, and reports resume and pause to the analytics tracker.
 */
package com.lenovo.android.calendar.reminder;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lenovo.android.calendar.EventController;
import com.lenovo.android.calendar.R;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

public class CreditcardListActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.main_frame);
		getSupportActionBar().setDisplayOptions(12, 14);
		initFragment();

	}

	/**
	 * Reuses a fragment already attached to main_frame, for example after recreation, or otherwise
	 * creates one. The replace runs in both cases, so that fragment ends up as the only content of
	 * main_frame.
	 */
	private void initFragment() {
		CreditCardListFragment mCreditcardFragment = null;

		mCreditcardFragment = (CreditCardListFragment) getFragmentManager()
				.findFragmentById(R.id.main_frame);
		if (mCreditcardFragment == null) {
			mCreditcardFragment = new CreditCardListFragment();
		}

		FragmentTransaction transaction = this.getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.main_frame, mCreditcardFragment);
		transaction.commit();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.creditcard_list_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (item.getItemId() == R.id.action_add_reminder) {
			// The -1L id matches the value the edit activities in this package use to mean there
			// is no stored reminder when deciding whether to offer delete.
			EventController.startReminderEditor(this, -1L);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume and pause are reported in pairs so the tracker sees each visible period of this
		// screen.
		AnalyticsTracker.getInstance().trackResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AnalyticsTracker.getInstance().trackPause(this);
	}

}
