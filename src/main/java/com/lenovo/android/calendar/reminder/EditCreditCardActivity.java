/*
 * Shows the credit card reminder editor for the "id" extra of the launching intent, using -1 when
 * it is absent, and offers a delete action with confirmation only when an id is present. When the
 * intent also carries "notification_id", the reminder's pending alarm and notification are
 * cancelled before the editor is shown. Resume and pause go to the analytics tracker.
 */
package com.lenovo.android.calendar.reminder;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.lenovo.android.calendar.R;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

public class EditCreditCardActivity extends ActionBarActivity {

	private CreditCardReminderFragment fragment;
	/**
	 * -1 stands for no stored reminder; it controls both whether the delete menu appears and
	 * whether confirmDelete does anything.
	 */
	private long reminderId = -1;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.main_frame);
		
		getSupportActionBar().setDisplayOptions(12, 14);

		setTitle(R.string.str_creditcard_title);

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra("id")) {
				reminderId = intent.getLongExtra("id", -1);
				// Opening from a notification cancels both the alarm and the notification, using
				// the same action string, so the reminder does not fire or stay posted while it is
				// being edited.
				if (intent.hasExtra("notification_id")) {
					ReminderUtils.cancelAlarm(this, reminderId,
							"action.start_creditcard_alarm");
					ReminderUtils.cancelNotification(this, reminderId,
							"action.start_creditcard_alarm");
				}
			}
		}

		fragment = (CreditCardReminderFragment) getFragmentManager()
				.findFragmentById(R.id.main_frame);
		// A fragment is created only when none is attached; after recreation the framework
		// restores the existing fragment, which already holds its reminder id.
		if (fragment == null) {
			fragment = CreditCardReminderFragment.newInstance(reminderId);
			FragmentTransaction transaction = getFragmentManager()
					.beginTransaction();
			transaction.replace(R.id.main_frame, fragment);
			transaction.show(fragment);
			transaction.commit();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final boolean b;

		// The delete menu is inflated only for an existing reminder; otherwise the superclass
		// decides whether a menu is shown.
		if (reminderId != -1) {
			getMenuInflater().inflate(R.menu.actionbar_delete, menu);
			b = true;
		} else {
			b = super.onCreateOptionsMenu(menu);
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

		if (reminderId != -1) {
			final AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(getResources().getString(R.string.delete_label))
					.setMessage(getResources().getString(R.string.delete_message))
					.setPositiveButton(
							getResources().getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// The activity finishes right after deleting so that it does
									// not keep showing a reminder that no longer exists.
									ReminderUtils.deleteCreditCard(EditCreditCardActivity.this, reminderId);
									finish();
								}
							}).setNegativeButton(
							getResources().getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								// Cancel only dismisses the dialog, which AlertDialog does by
								// default when a button is clicked.
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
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

}
