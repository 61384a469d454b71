package com.lenovo.android.calendar.reminder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.lenovo.android.calendar.R;
import com.lenovo.android.calendar.selectevent.SelectEventActivity;

/**
 * Hosts ReminderListFragment in main_frame; the fragment's menu adds a reminder, or opens the
 * multi-select screen that deletes or exports reminders.
 */
public class ReminderListActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(R.string.reminder_list_title);
		setContentView(R.layout.main_frame);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (icicle == null) {
			getFragmentManager().beginTransaction().add(R.id.main_frame, new ReminderListFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.action_add_reminder) {
			startActivity(new Intent(this, EditReminderActivity.class));
		} else if (id == R.id.action_delete || id == R.id.action_export) {
			startActivity(new Intent(this, SelectEventActivity.class).putExtra(SelectEventActivity.EXTRA_MODE,
					id == R.id.action_delete ? SelectEventActivity.MODE_REMINDER_DELETE
							: SelectEventActivity.MODE_REMINDER_EXPORT));
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
