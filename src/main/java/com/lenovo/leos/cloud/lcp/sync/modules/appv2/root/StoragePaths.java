package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import com.lenovo.leos.cloud.lcp.util.ExternalStorage;

/**
 * The storage that app backups and restores use unless the caller names one.
 */
public final class StoragePaths {
	/** The storage with the most room. */
	public static String getDefaultPath() {
		return ExternalStorage.getBiggestStoragePath();
	}
}
