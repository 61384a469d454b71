/*
 * Wraps a PackageStore created from the supplied Context, and keeps a fixed static array of three
 * key names.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cache;

import android.content.Context;

public class PackageCache implements PackageRecord {
	private static String[] keys = {"pkgname", "pkginstallpath", "other"};
	private PackageStore store;

	public PackageCache(Context context) {
		store = new PackageStore(context);
	}
}
