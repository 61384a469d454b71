/*
 * Reads and writes rows of the calendar app's sync content provider, each holding cid, sid,
 * username and type, plus columns ex1 to ex5 when the table has them. Within this code, only
 * queryVersion sets the static SyncMetadata.contentCrcEnabled flag that readMetadata and toValues
 * check, and ReminderUris calls it during its static setup. insert acts as an upsert: findExisting
 * looks for a row with the same username, type and sid, and if one is found, update rewrites it
 * instead of adding a duplicate.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.store;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.SyncMetadata;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.util.ArrayList;
import java.util.List;

public class SyncMetadataProviderDao implements SyncMetadataDao {

	private static String syncUriStr = "content://" + CalendarPackages.getAppPackage() + "/sync";
	private Uri syncUri = Uri.parse(syncUriStr);
	private ContentResolver resolver = ContextUtil.getContext().getContentResolver();

	/**
	 *  0: 无sync表, 1: 有sync表, 2: sync表含扩展列
	 * */
	@Override
	public int queryVersion() {

		int result = 0;

		Cursor cursor = null;
		try {
			cursor = resolver.query(syncUri, null, null, null, null);
			if (cursor != null) {
				result = 1;
				// Only ex1 is probed; its presence is taken to mean all five extension columns
				// exist, since readMetadata and toValues use all five.
				int idx = cursor.getColumnIndex("ex1");
				if (idx != -1) {
					result = 2;
					// The method only sets the flag to true and doesn't reset it when the column
					// is absent.
					SyncMetadata.contentCrcEnabled = true;
				}
			}
		} catch (Exception e) {
			// Returning from catch still runs finally, so the cursor is closed on failure too.
			return result;
		} finally {
			closeCursor(cursor);
		}

		return result;
	}
	
	@Override
	public List<SyncMetadata> getByUserName(String username) {

		Cursor cursor = null;
		// Stays null if the provider returns no cursor or the query throws; a table with no
		// matching rows gives an empty list.
		List<SyncMetadata> metadatas = null;

		String selection = "username=?";
		String[] SelectionArgs = new String[] { username };

		try {
			cursor = resolver.query(syncUri, null, selection, SelectionArgs, null);
			if (cursor != null) {
				metadatas = new ArrayList<SyncMetadata>();
				while (cursor.moveToNext()) {
					SyncMetadata metadata = readMetadata(cursor);
					metadatas.add(metadata);
				}
			}
		} catch (Exception e) {
			LogUtil2.logMessage("Table SyncMetadata does not exist");
		} finally {
			closeCursor(cursor);
		}

		return metadatas;
	}

	private SyncMetadata readMetadata(Cursor cursor) {

		SyncMetadata syncMetadata = new SyncMetadata();

		syncMetadata.setLocalId((long) cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
		syncMetadata.setCid(cursor.getLong(cursor.getColumnIndexOrThrow("cid")));
		syncMetadata.setSid(cursor.getLong(cursor.getColumnIndexOrThrow("sid")));
		syncMetadata.setUserName(cursor.getString(cursor.getColumnIndexOrThrow("username")));
		syncMetadata.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
		
		// Extension fields are read only when enabled; otherwise they keep the object's defaults.
		if (SyncMetadata.contentCrcEnabled) {
			syncMetadata.setExtra1(cursor.getString(cursor.getColumnIndexOrThrow("ex1")));
			syncMetadata.setExtra2(cursor.getString(cursor.getColumnIndexOrThrow("ex2")));
			syncMetadata.setExtra3(cursor.getString(cursor.getColumnIndexOrThrow("ex3")));
			syncMetadata.setExtra4(cursor.getString(cursor.getColumnIndexOrThrow("ex4")));
			syncMetadata.setExtra5(cursor.getString(cursor.getColumnIndexOrThrow("ex5")));
		}

		return syncMetadata;
	}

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
	public long insert(SyncMetadata data) {

		// A positive rowId means a row with the same username, type and sid already exists, so
		// that row is updated and its id returned.
		long rowId = findExisting(data);
		
		if (rowId > 0) {
			data.setLocalId(rowId);
			// The update count is ignored; the existing id is returned either way.
			update(data);
		} else {
			ContentValues contentValues = toValues(data);
			try {
				Uri newUri = resolver.insert(syncUri, contentValues);
				// If the insert fails, rowId keeps the non-positive value from findExisting and
				// the error is only logged.
				rowId = ContentUris.parseId(newUri);
			} catch (Exception e) {
				LogUtil2.logError(e);
			}
		}

		return rowId;
	}
	
	private long findExisting(SyncMetadata data) {

		long existId = 0;
		Cursor cursor = null;

		try {

			// type and sid are matched as strings from String.valueOf; if several rows match, only
			// the first one's _id is used.
			String selection = "username = ? AND type = ? AND sid = ? ";
			
			String[] args = new String[] {
				data.getUserName(), 
			    String.valueOf(data.getType()),
				String.valueOf(data.getSid())
			};

			cursor = resolver.query(syncUri, null, selection, args, null);

			if (cursor != null && cursor.moveToNext()) {
				existId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			}
		} catch (Exception e) {
			Log.d("LcpCalendarTask", "查询冗余私有数据失败:" + data.toString(), e);
			// A failed lookup returns 0, which makes insert add a new row.
			return existId;
		} finally {
			closeCursor(cursor);
		}

		return existId;
	}

	@Override
	public void delete(long localId) {
		Uri deleteUri = ContentUris.withAppendedId(syncUri, localId);
		// Failures are logged and not rethrown, so callers can't tell whether the row was removed.
		if (deleteUri != null) {
			try {
				resolver.delete(deleteUri, null, null);
			} catch (Exception e) {
				LogUtil2.logError(e);
			}
		}

	}

	@Override
	public int update(SyncMetadata data) {

		// execute update
		int effectCount = 0;

		// Targets the row named by local id; a failure or no match returns 0.
		Uri updateUri = ContentUris.withAppendedId(syncUri, data.getLocalId());
		
		if (updateUri != null) {
			try {
				effectCount = resolver.update(updateUri, toValues(data), null, null);
			} catch (Exception e) {
				LogUtil2.logError(e);
			}
		}

		return effectCount;
	}

	private ContentValues toValues(SyncMetadata data) {

		ContentValues contentValues = new ContentValues();
		
		// _id is included only for positive ids, so new rows get an id assigned by the provider.
		if (data.getLocalId() > 0) {
			contentValues.put("_id", data.getLocalId());
		}
		contentValues.put("cid", data.getCid());
		contentValues.put("sid", data.getSid());
		contentValues.put("username", data.getUserName());
		contentValues.put("type", data.getType());
		
		// Extension columns are written only when the table has them, so older sync tables aren't
		// sent columns they lack.
		if (SyncMetadata.contentCrcEnabled) {
			contentValues.put("ex1", data.getExtra1());
			contentValues.put("ex2", data.getExtra2());
			contentValues.put("ex3", data.getExtra3());
			contentValues.put("ex4", data.getExtra4());
			contentValues.put("ex5", data.getExtra5());
		}
		
		return contentValues;
	}
}
