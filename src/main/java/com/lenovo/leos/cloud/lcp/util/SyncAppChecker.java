/*
 * Checks through the PackageManager whether a package is installed, optionally requiring one exact
 * version code.
 */
package com.lenovo.leos.cloud.lcp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class SyncAppChecker {
	public static final String[] KNOWN_PACKAGES = { "com.lenovo.leos.cloud.sync",
			"com.lenovo.lps.cloud.sync", "com.lenovo.leos.cloud.sync.row",
			"com.lenovo.lps.cloud.sync.row"};
	private static final String TAG = "PhotoSettingManager";

	/**
	 * Returns true only if the package is found and, when packageMinVersion is non-null, its
	 * versionCode as a decimal string equals it exactly; "120" matches only 120, not 121. A
	 * missing package is logged and yields false, while other exceptions are not caught here.
	 */
	public static boolean isAppInstalled(Context context,
			String packageName, String packageMinVersion) {
		boolean installed = false;
		try {
			PackageManager packageManager = context.getPackageManager();
			if (packageManager != null) {
				PackageInfo packageInfo = packageManager.getPackageInfo(
						packageName, 0);
				if (packageInfo != null) {
					if (packageMinVersion != null) {
						// the version code must match exactly when one is given
						String curVer = String
								.valueOf(packageInfo.versionCode);
						if (!curVer.equals(packageMinVersion)) {
								return installed;
						}
					}
					installed = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "APP not installed");
		}
		return installed;
	}

}
