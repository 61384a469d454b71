package com.lenovo.feedback.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The reports sent from this device, with whether the server took them.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static DbHelper sInstance;

	private DbHelper(Context context) {
		super(context, "feedback.db", null, 1);
	}

	public static synchronized void init(Context context) {
		if (sInstance == null) {
			sInstance = new DbHelper(context.getApplicationContext());
		}
	}

	public static DbHelper getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE message (message_id TEXT PRIMARY KEY, module TEXT, body TEXT, time INTEGER, state INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** state: 0 sending, 1 sent, -1 failed. */
	public void saveMessage(String messageId, String module, String body, int state) {
		ContentValues values = new ContentValues();
		values.put("message_id", messageId);
		values.put("module", module);
		values.put("body", body);
		values.put("time", System.currentTimeMillis());
		values.put("state", state);
		getWritableDatabase().insertWithOnConflict("message", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
