package com.lenovo.android.calendar.reminder;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.lenovo.android.calendar.R;

/**
 * Hosts ReminderListFragment in main_frame; the fragment's menu item adds a reminder.
 */
public class ReminderListActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.main_frame);
		getSupportActionBar().setDisplayOptions(12, 14);
		setTitle(R.string.reminder_list_title);
		if (getFragmentManager().findFragmentById(R.id.main_frame) == null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.replace(R.id.main_frame, new ReminderListFragment());
			transaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (item.getItemId() == R.id.action_add_reminder) {
			startActivity(new Intent(this, EditReminderActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
