package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cache;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where PackageCache keeps its package records: a preferences file of the app.
 */
public class PackageStore {
	private final SharedPreferences prefs;

	public PackageStore(Context context) {
		prefs = context.getSharedPreferences("package_store", Context.MODE_PRIVATE);
	}
}
