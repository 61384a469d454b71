/*
 * Implements BirthdayDao over an Android content provider at ReminderUris.birthdayUri, mapping
 * each Birthday field to a provider column in both directions. Reads pass through readCursor and
 * readBirthDay, which also attach the cloud sync id that BirthdayCacheManager holds for the
 * current host account, and writes pass through toValues. Listing, lookup and counting filter on
 * is_deleted = 0, while the delete methods address rows by _id without that filter. Each cursor
 * opened here is closed in a finally block through closeQuietly.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.store;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.cache.BirthdayCacheManager;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.Birthday;

import java.util.ArrayList;
import java.util.List;

public class ContentBirthdayDao implements BirthdayDao {
	/**
	 * The resolver and account name are captured once, when the instance is created, so an
	 * existing instance does not see a later change of host id.
	 */
	private Context context = ContextUtil.getContext();
	private ContentResolver resolver = context.getContentResolver();
	private String accountName = AppIdentity.getHostId();
	private Uri birthdayUri;

	public ContentBirthdayDao() {
		this.birthdayUri = ReminderUris.birthdayUri;
	}

	@Override
	public List<Birthday> findAll() {
		Cursor cursor = null;
		// Only rows not flagged as deleted are listed, ordered by _id ascending.
		String selection = "is_deleted = 0 ";
		try {
			cursor = resolver.query(birthdayUri, null, selection, null,
					"_id");
			List<Birthday> birthDays = readCursor(cursor);
			return birthDays;
		} finally {
			closeQuietly(cursor);
		}
	}

	private List<Birthday> readCursor(Cursor cursor) {
		List<Birthday> birthDays = new ArrayList<Birthday>();
		// A null cursor, which a provider query may return, yields an empty list rather than an
		// exception.
		while (cursor != null && cursor.moveToNext()) {
			Birthday birthDay = readBirthDay(cursor);
			birthDays.add(birthDay);
		}
		return birthDays;
	}

	private Birthday readBirthDay(Cursor cursor) {
		Birthday birthDay = new Birthday();

		// Each column is looked up with getColumnIndexOrThrow, so if the provider lacks any of
		// these columns the read fails with IllegalArgumentException instead of filling in a
		// default.
		birthDay.setLocalId(getInt(cursor, "_id"));
		birthDay.setName(getString(cursor, "Name"));
		birthDay.setNote(getString(cursor, "note"));
		birthDay.setAlertTime(getLong(cursor, "AlertTime"));
		birthDay.setBirthdayReminders(getInt(cursor,
				"birthday_reminders"));
		birthDay.setIsLunar(getInt(cursor, "IsLunar"));
		birthDay.setIgnoreYear(getInt(cursor, "ignoreYear"));
		birthDay.setLocalLastModifyTime(getLong(cursor,
				"local_last_modified_time"));
		birthDay.setNetLastModifyTime(getLong(cursor,
				"net_last_modified_time"));
		birthDay.setHasAlarm(getInt(cursor, "HasAlarm"));
		birthDay.setSex(getInt(cursor, "sex"));
		birthDay.setPhotoUri(getString(cursor, "photo_uri"));
		birthDay.setNextAlarmTime(getLong(cursor, "next_alarm_time"));
		birthDay.setPhoneNumber(getString(cursor, "PhoneNum"));
		birthDay.setRawContactId(getLong(cursor, "RawContactId"));
		birthDay.setMonth(getInt(cursor, "month"));
		birthDay.setDay(getInt(cursor, "day"));
		birthDay.setIsDeleted(getInt(cursor, "is_deleted"));
		birthDay.setImported(getInt(cursor, "is_imported"));
		birthDay.setYear(getInt(cursor, "year"));
        birthDay.setSystemHeadIcon(getInt(cursor, "is_system_headicon"));
        
        // 获取云同步表中的id赋值过去
		Long sid = BirthdayCacheManager.findCalendarSid(accountName,
				birthDay.getLocalId());
		// The sync id is set only when the cache holds a non-zero value for this local id;
		// otherwise the Birthday keeps the syncId it was constructed with.
		if (sid != null && sid != 0) {
			birthDay.setSyncId(sid);
		}
		return birthDay;
	}

	@Override
	public Birthday findById(long id) {
		Cursor cursor = null;
		// The id is appended to the URI and the deleted filter still applies, so a row that exists
		// but is flagged deleted returns null just like a missing one; only the first row is read.
		Uri queryUri = ContentUris.withAppendedId(birthdayUri, id);
		String selection = "is_deleted = 0 ";
		try {
			cursor = resolver.query(queryUri, null, selection, null, null);
			if (cursor != null && cursor.moveToNext()) {
				Birthday birthDay = readBirthDay(cursor);
				return birthDay;
			}
			return null;
		} finally {
			closeQuietly(cursor);
		}
	}

	@Override
	public void deleteById(long id) {
		// There is no is_deleted filter here: the row is addressed by id alone, whatever its flag.
		Uri uri = ContentUris.withAppendedId(birthdayUri, id);
		if (resolver != null && uri != null) {
			resolver.delete(uri, null, null);
		}
	}

	@Override
	public long insert(Birthday birthDay) {
		ContentValues contentValues = toValues(birthDay);
		Uri retUri = resolver.insert(birthdayUri, contentValues);

		// The new row id is parsed from the URI that the provider returns for the inserted row.
		return ContentUris.parseId(retUri);
	}

	private ContentValues toValues(Birthday birthDay) {
		ContentValues contentValues = new ContentValues();
		// _id is written only for a positive local id. With 0 the provider picks the id on insert;
		// with a positive id the insert asks for that exact id.
		if (birthDay.getLocalId() > 0) {
			contentValues.put("_id", birthDay.getLocalId());
		}
		contentValues.put("Name", birthDay.getName());
		contentValues.put("note", birthDay.getNote());
		contentValues.put("AlertTime", birthDay.getAlertTime());
		contentValues.put("birthday_reminders",
				birthDay.getBirthdayReminders());
		contentValues.put("IsLunar", birthDay.getIsLunar());
		contentValues.put("ignoreYear", birthDay.getIgnoreYear());
		contentValues.put("local_last_modified_time",
				birthDay.getLocalLastModifyTime());
		contentValues.put("net_last_modified_time",
				birthDay.getNetLastModifyTime());
		contentValues.put("HasAlarm", birthDay.getHasAlarm());
		contentValues.put("sex", birthDay.getSex());
		contentValues.put("photo_uri", birthDay.getPhotoUri());
		contentValues.put("next_alarm_time",
				birthDay.getNextAlarmTime());
		contentValues.put("PhoneNum", birthDay.getPhoneNumber());
		contentValues.put("RawContactId", birthDay.getRawContactId());
		contentValues.put("month", birthDay.getMonth());
		contentValues.put("day", birthDay.getDay());
		contentValues.put("is_deleted", birthDay.getIsDeleted());
		contentValues.put("is_imported", birthDay.getImported());
		contentValues.put("is_system_headicon", birthDay.getSystemHeadIcon());
		contentValues.put("year", birthDay.getYear());
		return contentValues;
	}

	@Override
	public int update(Birthday birthDay) {
		// The row is chosen by the local id in the URI. The result is the number of rows the
		// provider reports as changed, 0 if none matched.
		Uri uri = ContentUris.withAppendedId(birthdayUri,
				birthDay.getLocalId());
		ContentValues values = toValues(birthDay);
		int ret = resolver.update(uri, values, null, null);
		return ret;
	}

	private String getString(Cursor cursor, String columnName) {
		// A missing column throws here instead of returning -1 and reading from an invalid index.
		int columnIndex = cursor.getColumnIndexOrThrow(columnName);
		String ret = cursor.getString(columnIndex);
		return ret;
	}

	private int getInt(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndexOrThrow(columnName);
		int ret = cursor.getInt(columnIndex);
		return ret;
	}

	private long getLong(Cursor cursor, String columnName) {
		int columnIndex = cursor.getColumnIndexOrThrow(columnName);
		long ret = cursor.getLong(columnIndex);
		return ret;
	}

	private void closeQuietly(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Exception e) {
				// A failure while closing is logged and swallowed, so it cannot replace the result
				// or exception of the enclosing query.
				LogUtil2.logError(e);
			}
		}
	}

	@Override
	public void deleteAll(List<Birthday> deleteList) {
		try {
			StringBuilder whereClause = new StringBuilder();
			int n = deleteList.size();
			// Builds a comma-separated id list so that all rows go in one provider delete; for
			// example, local ids 3 and 7 give the clause _id in (3, 7).
			for (int i = 0; i < n; i++) {
				Birthday item = deleteList.get(i);
				if (i > 0) {
					whereClause.append(", ");
				}
				whereClause.append(item.getLocalId());
			}
			resolver.delete(birthdayUri, "_id" + " in "
					+ "(" + whereClause + ")", null);
		} catch (Exception e) {
			// Any failure, including a null list, is logged and not rethrown, so callers cannot
			// tell whether rows were removed.
			LogUtil2.logError(e);
		}
	}

	@Override
	public int count() {
		Cursor cursor = null;
		int count = 0;
		// Only _id is projected because just the row count is needed; on any query failure the
		// method returns 0.
		String[] projection = { "_id" };
		String selection = "is_deleted = 0 ";
		try {
			cursor = resolver.query(birthdayUri, projection, selection,
					null, null);
			if (cursor != null) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			LogUtil2.logError(e);
		} finally {
			closeQuietly(cursor);
		}
		return count;
	}

}
