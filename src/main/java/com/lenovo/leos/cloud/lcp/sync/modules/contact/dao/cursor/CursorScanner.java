package com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.cursor;

import android.database.Cursor;

public interface CursorScanner {
	/**
	 * scan a cursor, use inside visitor to walk through cursor's records
	 * @param cursor
	 * @return the position reached after scanning
	 */
	int scan(int totalRows, int cur, Cursor cursor);
}
