package com.lenovo.android.calendar;

import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;

import com.lenovo.android.calendar.birthday.BirthdayActivity;
import com.lenovo.android.calendar.common.backup.RestoreActivity;
import com.lenovo.android.calendar.craps.CalendarContract2;
import com.lenovo.android.calendar.event.EditEventActivity;
import com.lenovo.android.calendar.extensions.PluginActivity;
import com.lenovo.android.calendar.month.MonthWeekFragment;
import com.lenovo.android.calendar.supernote.EditNoteActivity;
import com.lenovo.android.calendar.account.AccountAndSyncInfoActivity;
import com.lenovo.android.calendar.account.AccountInfoActivity;
import com.lenovo.android.calendar.account.AccountSyncManager;
import com.lenovo.android.calendar.selectevent.SelectEventActivity;
import com.lenovo.android.calendar.selectevent.SelectEventFragment;
import com.lenovo.android.calendar.reminder.CreditcardListActivity;
import com.lenovo.android.calendar.reminder.FlyListActivity;
import com.lenovo.android.calendar.reminder.ReminderListActivity;
import com.lenovo.lenovoabout.LenovoAboutActivity;

/**
 * The launcher: the month/week pane with the selected day's list under it. It moves the pane to
 * the day of each "go to" event (32) and tells the panes (128) when the app's or the system
 * calendar's data change. It opens on the intent's "beginTime" (a day tapped in a widget), else
 * on today.
 */
public class AllInOneActivity extends AbstractCalendarActivity implements EventController.EventListener {
	private static final int KEY_ACTIVITY = 0;

	private EventController controller;
	private MonthWeekFragment monthWeekFragment;

	private final ContentObserver dataObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			controller.sendEvent(AllInOneActivity.this, 128L, null, null, null, -1L, 0L, null, null);
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.all_in_one);
		controller = EventController.getInstance(this);
		if (icicle == null) {
			monthWeekFragment = MonthWeekFragment.newInstance(getIntent().getLongExtra("beginTime", System.currentTimeMillis()));
			getSupportFragmentManager().beginTransaction().add(R.id.main_pane, monthWeekFragment).commit();
		} else {
			monthWeekFragment = (MonthWeekFragment) getSupportFragmentManager().findFragmentById(R.id.main_pane);
		}
		controller.registerEventListener(KEY_ACTIVITY, this);
		controller.registerEventListener(R.id.main_pane, monthWeekFragment);
		getContentResolver().registerContentObserver(
				Uri.parse("content://" + CalendarContract2.APP_AUTHORITY), true, dataObserver);
		getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true, dataObserver);
		setMonthTitle(monthWeekFragment.getSelectedDay());
	}

	@Override
	protected void onDestroy() {
		getContentResolver().unregisterContentObserver(dataObserver);
		controller.deregisterEventListener(KEY_ACTIVITY);
		controller.deregisterEventListener(R.id.main_pane);
		EventController.release(this);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.all_in_one, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_today) {
			Time today = new Time();
			today.setToNow();
			goTo(today);
			return true;
		} else if (item.getItemId() == R.id.action_new_event) {
			startActivity(new Intent(this, EditEventActivity.class));
			return true;
		} else if (item.getItemId() == R.id.action_delete_events) {
			startActivity(new Intent(this, SelectEventActivity.class).putExtra(SelectEventActivity.EXTRA_MODE, SelectEventFragment.MODE_DELETE));
			return true;
		} else if (item.getItemId() == R.id.action_export_events) {
			startActivity(new Intent(this, SelectEventActivity.class).putExtra(SelectEventActivity.EXTRA_MODE, SelectEventFragment.MODE_EXPORT));
			return true;
		} else if (item.getItemId() == R.id.action_import_reminders) {
			startActivity(new Intent(this, SelectEventActivity.class).putExtra(SelectEventActivity.EXTRA_MODE, SelectEventActivity.MODE_IMPORT));
			return true;
		} else if (item.getItemId() == R.id.action_restore) {
			startActivity(new Intent(this, RestoreActivity.class));
			return true;
		} else if (item.getItemId() == R.id.action_about) {
			startActivity(new Intent(this, LenovoAboutActivity.class));
			return true;
		} else if (item.getItemId() == R.id.action_new_remember) {
			startActivity(new Intent(this, com.lenovo.android.calendar.remember.MainActivity.class)
					.putExtra("id", -1L)
					.putExtra("add_MainReminder_extra_key_create_time", System.currentTimeMillis()));
			return true;
		} else if (item.getItemId() == R.id.action_new_note) {
			startActivity(new Intent(this, EditNoteActivity.class));
			return true;
		} else if (item.getItemId() == R.id.action_account_sync) {
			startActivity(new Intent(this, AccountAndSyncInfoActivity.class)
					.putExtra("account_name", AccountSyncManager.getAccountName(this)));
			return true;
		} else if (item.getItemId() == R.id.action_account_info) {
			startActivity(new Intent(this, AccountInfoActivity.class)
					.putExtra("account_name", AccountSyncManager.getAccountName(this)));
			return true;
		} else if (item.getItemId() == R.id.action_reminders) {
			startActivity(new Intent(this, ReminderListActivity.class));
			return true;
		} else if (item.getItemId() == R.id.action_credit_cards) {
			startActivity(new Intent(this, CreditcardListActivity.class));
			return true;
		} else if (item.getItemId() == R.id.action_flights) {
			startActivity(new Intent(this, FlyListActivity.class));
			return true;
		} else if (item.getItemId() == R.id.action_birthday) {
			startActivity(new Intent(this, BirthdayActivity.class));
			return true;
		} else if (item.getItemId() == R.id.action_export_birthday) {
			startActivity(new Intent(this, BirthdayActivity.class).putExtra("mode", 3));
			return true;
		} else if (item.getItemId() == R.id.action_plugins) {
			startActivity(new Intent(this, PluginActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public long getEventType() {
		return 32L;
	}

	@Override
	public void onEventMessage(EventController.EventInfo info) {
		goTo(info.selectedTime != null ? info.selectedTime : info.startTime);
	}

	private void goTo(Time time) {
		monthWeekFragment.goToDay(time);
		setMonthTitle(time);
	}

	private void setMonthTitle(Time time) {
		setTitle(DateUtils.formatDateTime(this, time.toMillis(true),
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR));
	}
}
