/*
 * Hands a file, or the direct children of a directory, to MediaScannerConnection.scanFile using
 * the given context.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 媒体文件扫描工具类
 */
public class MediaScanner {

	private Context context;

	public MediaScanner(Context context) {
		this.context = context;
	}

	public void scanFile(File file) {
		List<String> list = new ArrayList<String>();
		// Subdirectories are not descended into; an empty or unlistable directory passes an empty
		// path array.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null && files.length > 0) {
				for (File f : files) {
					list.add(f.getAbsolutePath());
				}
			}
		} else {
			list.add(file.getAbsolutePath());
		}
		MediaScannerConnection.scanFile(this.context,
				list.toArray(new String[0]), null, null);
	}

}
