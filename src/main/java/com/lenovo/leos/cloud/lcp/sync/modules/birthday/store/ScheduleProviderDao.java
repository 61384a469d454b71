package com.lenovo.leos.cloud.lcp.sync.modules.birthday.store;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.sync.modules.birthday.cache.BirthdayCacheManager;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.Task;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

public class ScheduleProviderDao implements ScheduleDao{
	
	private Context context = ContextUtil.getContext();
	private ContentResolver resolver = context.getContentResolver();
	private String accountKey = AppIdentity.getHostId();
	
	/**
	 * Always uses the app package, unlike reminders, which ReminderUris may switch to the sync
	 * package.
	 */
	private static String scheduleUriStr = "content://" + CalendarPackages.getAppPackage() + "/todo";
	private Uri scheduleUri = Uri.parse(scheduleUriStr);
	
	private Task readSchedule(Cursor cursor) {
		
		Task schedule = new Task();
		
		// A missing column makes getColumnIndexOrThrow throw IllegalArgumentException, which
		// getById doesn't catch, so it reaches the caller after the cursor is closed.
		schedule.setLocalId((long)cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		schedule.setPriority(cursor.getInt(cursor.getColumnIndexOrThrow("priority")));
		schedule.setDue(cursor.getLong(cursor.getColumnIndexOrThrow("due")));
		schedule.setSummary(cursor.getString(cursor.getColumnIndexOrThrow("summary")));
		schedule.setCompleted(cursor.getLong(cursor.getColumnIndexOrThrow("completed")));
		schedule.setHasAlarm(cursor.getInt(cursor.getColumnIndexOrThrow("has_alarm")));
		schedule.setTrigger(cursor.getLong(cursor.getColumnIndexOrThrow("trigger")));
		schedule.setCategory(cursor.getString(cursor.getColumnIndexOrThrow("category")));
		schedule.setCreated(cursor.getLong(cursor.getColumnIndexOrThrow("created")));
		schedule.setLastModified(cursor.getLong(cursor.getColumnIndexOrThrow("last_mod")));
		schedule.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
		schedule.setPercentComplete(cursor.getInt(cursor.getColumnIndexOrThrow("percent_complete")));
		schedule.setGeographicPosition(cursor.getFloat(cursor.getColumnIndexOrThrow("geographic_position")));
		schedule.setLocation(cursor.getString(cursor.getColumnIndexOrThrow("location")));
		schedule.setClassification(cursor.getString(cursor.getColumnIndexOrThrow("classification")));
		schedule.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
		schedule.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
		schedule.setSmsId(cursor.getLong(cursor.getColumnIndexOrThrow("sms_id")));
		schedule.setFlightId(cursor.getString(cursor.getColumnIndexOrThrow("flight_id")));
		schedule.setFromLocation(cursor.getString(cursor.getColumnIndexOrThrow("from_location")));
		schedule.setToLocation(cursor.getString(cursor.getColumnIndexOrThrow("to_location")));
		
		// org is read as an int here, whereas the reminder reader reads its org column as a
		// string.
		schedule.setOrg(cursor.getInt(cursor.getColumnIndexOrThrow("org")));
		
		// Uses findOtherSid rather than the birthday lookup; a null or zero result leaves the
		// task's sync id unset.
		Long sid = BirthdayCacheManager.findOtherSid(accountKey, schedule.getLocalId());
		if (sid != null && sid != 0) {
			schedule.setSyncId(sid);
		}
		
		return schedule;
	}

	@Override
	public Task getById(long localId) {
		
		Cursor cursor = null;
		Uri queryUri = ContentUris.withAppendedId(scheduleUri, localId);
		
		try {
			cursor = resolver.query(queryUri, null, null, null, null);

			// Only the first row is used; no rows or a null cursor give null.
			if (cursor != null && cursor.moveToNext()) {
				return readSchedule(cursor);
			}
			
		} finally {
			closeCursor(cursor);
		}
		
		return null;
	}
	
	/**
	 * Close errors are logged and dropped so they don't replace the method's return value or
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
}
