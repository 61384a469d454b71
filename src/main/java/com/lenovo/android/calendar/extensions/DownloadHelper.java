package com.lenovo.android.calendar.extensions;

import android.app.DownloadManager;
import android.database.Cursor;
import android.net.Uri;

public class DownloadHelper {
	/** The download provider's table that DownloadManager's rows live in. */
	public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

	private DownloadManager downloadManager;

	public DownloadHelper(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}

	/** Bytes so far, total bytes and status of a download; -1, -1, 0 when there is none. */
	public int[] getBytesAndStatus(long downloadId) {
		int[] bytesAndStatus = new int[] { -1, -1, 0 };
		Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
		if (c == null) {
			return bytesAndStatus;
		}
		try {
			if (c.moveToFirst()) {
				bytesAndStatus[0] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				bytesAndStatus[1] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				bytesAndStatus[2] = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
			}
		} finally {
			c.close();
		}
		return bytesAndStatus;
	}

	public int getStatusById(long downloadId) {
		return getBytesAndStatus(downloadId)[2];
	}
}
