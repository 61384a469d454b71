/*
 * Closes groups of Android cursors or SQLite databases, skipping a null array and any null
 * entries.
 */
package com.lenovo.leos.cloud.lcp.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public final class DbUtil {
	/**
	 * Utility function to safely close a group of cursors.
	 */
	public static void closeCursors(Cursor...cursors) {
		if (cursors != null) {
			for (Cursor c : cursors) {
				if (c != null) {
					try {
						c.close();
					} catch (Exception dbe) {
						// Each close is caught separately and only logged, so one failing cursor
						// does not leave the remaining ones open.
						Log.d("DBUtil", "Cursor close failed", dbe);
					}
				}
			}
		}
	}

	/**
	 * Utility function to safely close a group of datebases.
	 */
	public static void closeDatabases(SQLiteDatabase...database) {
		if (database != null) {
			for (SQLiteDatabase db : database) {
				if (db != null) {
					try {
						db.close();
					} catch (Exception dbe) {
						Log.d("DBUtil", "SQLiteDatabase close failed", dbe);
					}
				}
			}
		}
	}
}
