/*
 * Reads every credit-card row from APP_EVENT_CARD on a background thread and maps its columns into
 * ReminderEntry objects, including a bank icon derived from org. Each start forces a fresh load
 * and each stop cancels it. The result is sorted by ReminderEntry's natural order.
 */
package com.lenovo.android.calendar.reminder;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;

import com.lenovo.android.calendar.craps.CalendarContract2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CreditCardLoader extends AsyncTaskLoader {

	public CreditCardLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
	}

	@Override
	public Object loadInBackground() {
		return loadCards();
	}

	/**
	 * A null cursor gives an empty list. Any exception is printed and stops reading, returning the
	 * entries read so far; the cursor is closed in every case.
	 */
	public List<ReminderEntry> loadCards() {
		ArrayList<ReminderEntry> items = new ArrayList<ReminderEntry>();
		Cursor c = null;
		try {
			c = getContext()
					.getContentResolver()
					.query(CalendarContract2.EventUris.APP_EVENT_CARD, null,
							null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					ReminderEntry item = new ReminderEntry();
					item.id = c.getLong(c.getColumnIndex("_id"));
					item.title = c
							.getString(c
									.getColumnIndex("Title"));
					item.description = c
							.getString(c
									.getColumnIndex("Description"));
					item.startDate = c
							.getLong(c
									.getColumnIndex("StartDate"));
					item.hasAlarm = c
							.getInt(c
									.getColumnIndex("HasAlarm"));
					item.type = c.getInt(c.getColumnIndex("type"));
					item.nextAlarmTime = c
							.getLong(c
									.getColumnIndex("next_alarm_time"));
					item.dayOfMonth = c
							.getInt(c
									.getColumnIndex("DayOfMonth"));
					item.org = c
							.getInt(c
									.getColumnIndex("org"));
					item.smsId = c.getLong(c
							.getColumnIndex("sms_id"));
					// The icon resource comes from the bank code in org, not from a column.
					item.iconResId = ReminderUtils.getBankIconResId(item.org);
					items.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		// Sorting uses ReminderEntry's own compareTo.
		if (!items.isEmpty()) {
			Collections.sort(items);
		}
		return items;
	}

}
