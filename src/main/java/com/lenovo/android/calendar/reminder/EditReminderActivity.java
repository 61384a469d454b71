/*
 * Hosts a ReminderEditFragment built from the launching intent and shows a delete action only when
 * the intent's "id" extra is present and not -1; delete needs confirmation and then finishes the
 * activity. The id is read from getIntent() each time it is needed instead of being kept in a
 * field.
 */
package com.lenovo.android.calendar.reminder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lenovo.android.calendar.R;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

public class EditReminderActivity extends Activity {

	ReminderEditFragment fragment;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.main_frame);

		initFragment(getIntent());

	}

	/**
	 * Reuses an attached fragment if there is one; a new fragment receives the whole intent
	 * through its constructor. The replace is committed in both cases.
	 */
	private void initFragment(Intent intent) {

		fragment = (ReminderEditFragment) getFragmentManager()
				.findFragmentById(R.id.main_frame);
		if (fragment == null) {
			fragment = new ReminderEditFragment(intent);
		}

		FragmentTransaction transaction = this.getFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.main_frame, fragment);
		transaction.commit();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean b;
		// Returning false shows no options menu at all for a new reminder.
		if (getIntent().getLongExtra("id", -1) != -1) {
			getMenuInflater().inflate(R.menu.actionbar_delete, menu);
			b = true;
		} else {
			b = false;
		}

		return b;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final boolean b;

		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			b = true;
		} else if (item.getItemId() == R.id.action_delete) {
			confirmDelete();
			b = true;
		} else {
			b = super.onOptionsItemSelected(item);
		}

		return b;
	}

	private void confirmDelete() {

		// The id is read again from the intent; -1 means no stored reminder, so no dialog appears.
		final long id = getIntent().getLongExtra("id", -1);

		if (id != -1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(
					R.string.confirm_dialog_title));
			builder.setPositiveButton(
					getResources().getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							ReminderUtils.deleteReminder(EditReminderActivity.this, id);
							finish();
						}
					});
			// The negative button is labelled discard but only dismisses the dialog, leaving the
			// reminder in place.
			builder.setNegativeButton(
					getResources().getString(R.string.discard_label),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});

			AlertDialog dialog = builder.create();
			dialog.show();
		}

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

	/**
	 * Only delegates to the default back behaviour.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
