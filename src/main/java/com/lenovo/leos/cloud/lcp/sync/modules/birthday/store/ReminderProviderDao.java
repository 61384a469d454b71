/*
 * Maps calendar reminder events to and from rows of the reminder content provider. Reads run one
 * query, then readReminders walks the cursor and readReminder copies each column into a
 * CalendarEvent, adding a sync id cached in BirthdayCacheManager under the host id. Writes turn an
 * event into ContentValues through toValues. Each query closes its cursor in a finally block
 * through closeCursor. Context, resolver, host id and URI are all captured when an instance is
 * created.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.store;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sync.modules.birthday.cache.BirthdayCacheManager;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.CalendarEvent;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.util.ArrayList;
import java.util.List;

public class ReminderProviderDao implements ReminderDao {

	private Context context = ContextUtil.getContext();
	private ContentResolver resolver = context.getContentResolver();
	
	/**
	 * Host id used as the account key when readReminder looks up cached sync ids.
	 */
	private String accountKey = AppIdentity.getHostId();
	/**
	 * Copied from ReminderUris when the instance is built, so the instance keeps whichever V1 or
	 * V2 address was chosen there.
	 */
	private android.net.Uri reminderUri = ReminderUris.reminderUri;

	@Override
	public List<CalendarEvent> getAll() {

		Cursor cursor = null;
		List<CalendarEvent> leReminders;

		try {
			// Sorting by _id returns reminders in ascending row order; a null cursor yields an
			// empty list rather than null.
			cursor = resolver.query(reminderUri, null, null, null, "_id");
			leReminders = readReminders(cursor);
		} finally {
			closeCursor(cursor);
		}

		return leReminders;
	}

	private List<CalendarEvent> readReminders(Cursor cursor) {

		List<CalendarEvent> leReminders = new ArrayList<CalendarEvent>();

		while (cursor != null && cursor.moveToNext()) {
			leReminders.add(readReminder(cursor));
		}

		return leReminders;
	}

	private CalendarEvent readReminder(Cursor cursor) {

		CalendarEvent leReminder = new CalendarEvent();

		// Each column is found by name with getColumnIndexOrThrow, so a missing column throws
		// IllegalArgumentException and aborts the whole read.
		leReminder.setLocalId((long) cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		leReminder.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("Title")));
		leReminder.setStartDate(cursor.getLong(cursor.getColumnIndexOrThrow("StartDate")));
		leReminder.setDayOfMonth(cursor.getInt(cursor.getColumnIndexOrThrow("DayOfMonth")));
		leReminder.setHasAlarm(cursor.getInt(cursor.getColumnIndexOrThrow("HasAlarm")));
		leReminder.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("Description")));
		leReminder.setOtherDescription(cursor.getString(cursor.getColumnIndexOrThrow("OtherDescription")));
		leReminder.setCardReminders(cursor.getInt(cursor.getColumnIndexOrThrow("card_reminders")));
		leReminder.setAlarmTime(cursor.getInt(cursor.getColumnIndexOrThrow("alarm_time")));
		leReminder.setAlarmType(cursor.getInt(cursor.getColumnIndexOrThrow("alarm_type")));
		leReminder.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
		leReminder.setSkipCount(cursor.getInt(cursor.getColumnIndexOrThrow("SkipCount")));
		leReminder.setSmsId((long) cursor.getInt(cursor.getColumnIndexOrThrow("sms_id")));
		leReminder.setFlightId(cursor.getString(cursor.getColumnIndexOrThrow("flight_id")));
		leReminder.setFromLocation(cursor.getString(cursor.getColumnIndexOrThrow("from_location")));
		leReminder.setToLocation(cursor.getString(cursor.getColumnIndexOrThrow("to_location")));
		leReminder.setState(cursor.getInt(cursor.getColumnIndexOrThrow("state")));
		leReminder.setNextAlarmTime((long) cursor.getLong(cursor.getColumnIndexOrThrow("next_alarm_time")));
		leReminder.setOrg(cursor.getString(cursor.getColumnIndexOrThrow("org")));
		
		leReminder.setLastModifyTime((long) cursor.getLong(cursor.getColumnIndexOrThrow("net_last_modified_time")));
		
		// The sync id comes from the cache, not the provider row; a null or zero result leaves the
		// event's sync id unset.
		Long sid = BirthdayCacheManager.findBirthdaySid(accountKey, leReminder.getLocalId());
		if (sid != null && sid != 0) {
			leReminder.setSyncId(sid);
		}
		
		return leReminder;
	}

	@Override
	public CalendarEvent getById(long localId) {

		Cursor cursor = null;
		// Appending the id targets a single row; for localId 42, /42 is added to the event URI.
		Uri queryUri = ContentUris.withAppendedId(reminderUri, localId);

		try {

			cursor = resolver.query(queryUri, null, null, null, null);

			// Only the first row is read; with no row or a null cursor, the method returns null
			// after the cursor is closed.
			if (cursor != null && cursor.moveToNext()) {
				return readReminder(cursor);
			}

		} finally {
			closeCursor(cursor);
		}

		return null;
	}

	@Override
	public void deleteById(long localId) {
		Uri deleteUri = ContentUris.withAppendedId(reminderUri, localId);
		if (resolver != null && deleteUri != null) {
			resolver.delete(deleteUri, null, null);
		}
	}

	@Override
	public long insert(CalendarEvent leReminder) {

		// toValues includes _id only when the local id is positive, so a new event lets the
		// provider assign the id, which parseId then reads from the last segment of the returned
		// URI.
		ContentValues contentValues = toValues(leReminder);

		// insert
		Uri newReminderUri = resolver.insert(reminderUri, contentValues);

		// 返回id
		return ContentUris.parseId(newReminderUri);
	}

	private ContentValues toValues(CalendarEvent leReminder) {

		ContentValues contentValues = new ContentValues();

		if (leReminder.getLocalId() > 0) {
			contentValues.put("_id", leReminder.getLocalId());
		}
		contentValues.put("Title", leReminder.getTitle());
		contentValues.put("StartDate", leReminder.getStartDate());
		contentValues.put("DayOfMonth", leReminder.getDayOfMonth());
		contentValues.put("HasAlarm", leReminder.getHasAlarm());
		contentValues.put("Description", leReminder.getDescription());
		contentValues.put("OtherDescription", leReminder.getOtherDescription());
		contentValues.put("card_reminders", leReminder.getCardReminders());
		contentValues.put("alarm_time", leReminder.getAlarmTime());
		contentValues.put("alarm_type", leReminder.getAlarmType());
		contentValues.put("type", leReminder.getType());
		contentValues.put("SkipCount", leReminder.getSkipCount());
		contentValues.put("sms_id", leReminder.getSmsId());
		contentValues.put("flight_id", leReminder.getFlightId());
		contentValues.put("from_location", leReminder.getFromLocation());
		contentValues.put("to_location", leReminder.getToLocation());
		contentValues.put("state", leReminder.getState());
		contentValues.put("next_alarm_time", leReminder.getNextAlarmTime());
		contentValues.put("org", leReminder.getOrg());
		contentValues.put("net_last_modified_time", leReminder.getLastModifyTime());
		
		return contentValues;
	}

	@Override
	public int update(CalendarEvent leReminder) {

		int effectCount = 0;
		// Targets one row by local id; since toValues also puts a positive _id, the row keeps the
		// same id.
		Uri updateUri = ContentUris.withAppendedId(reminderUri, leReminder.getLocalId());
		
		// Failures are logged and reported as 0 rows changed, the same value as when no row
		// matches.
		try {
			effectCount = resolver.update(updateUri, this.toValues(leReminder), null, null);
		} catch (Exception e) {
			LogUtil2.logError(e);
		}
		
		return effectCount;
	}

	/**
	 * Close errors are logged rather than thrown, so they can't replace the caller's result or
	 * exception.
	 */
	private void closeCursor(Cursor cursor) {
		try {
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			LogUtil2.logError(e);
		}

	}

	@Override
	public void deleteAll(List<CalendarEvent> data) {

		try {
			// Builds a comma-separated id list and removes every listed row in one call; ids 3, 7
			// and 9 give the selection _id in (3, 7, 9).
			StringBuilder idBuilder = new StringBuilder();
			
			// A null list throws here and is caught below, so nothing is deleted and the caller
			// sees no error.
			int total = data.size();
			for (int i = 0; i < total; i++) {
				if (i > 0) {
					idBuilder.append(", ");	
				}
				idBuilder.append(data.get(i).getLocalId());
			}
			resolver.delete(reminderUri, "_id in (" + idBuilder + ")", null);
		} catch (Exception e) {
			LogUtil2.logError(e);
		}
	}
	
	@Override
	public int count() {
		
		int count = 0;
		Cursor cursor = null;
		String[] projection = new String[] { "_id" };
		
		try {
			cursor = resolver.query(reminderUri, projection, null, null, null);
			if (cursor != null) {
				// A null cursor or any failure leaves the count at 0.
				count = cursor.getCount();
			}
		} catch (Exception e) {
			LogUtil2.logError(e);
		} finally {
			closeCursor(cursor);
		}
		
		return count;
	}


}
