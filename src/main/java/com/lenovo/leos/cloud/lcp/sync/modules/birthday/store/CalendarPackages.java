/*
 * Holds a process-wide pair of package names that selectPackages switches together. Code 0
 * restores the initial pair, code 1 selects the alternate pair, and any other code leaves both
 * unchanged.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.store;

public class CalendarPackages {
	private static String appPackage = "com.lenovo.app.calendar";
	private static String syncPackage = "com.lenovo.sync.calendar";
	public static void selectPackages(int code) {
		if (code == 0) {
			appPackage = "com.lenovo.app.calendar";
			syncPackage = "com.lenovo.sync.calendar";
		} else if (code == 1) {
			appPackage = "com.lenovo.android.app.calendar";
			syncPackage = "com.lenovo.android.sync.calendar";
		}
	}
	public static String getAppPackage() {
		return appPackage;
	}
	static String getSyncPackage() {
		return syncPackage;
	}
	

}
