/*
 * Enumerates app states, each paired with a fixed code from -1 to 9 that getValue returns; the
 * code is one less than ordinal(), so the two must not be mixed.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

public enum AppStatus {
	NOT_EXISTS(-1), EXISTS(0), BACKUPED(1)
	  , NEW_VERSION(2), NOT_INSTALL(3), INSTALLED(4), NOT_COMPATIBLE(5)
	  , LOCAL_NOT_INSTALL(6), NOT_COMPATIBLE_NEW(7), LOCAL_NEW_APP(8), CLOUD_RECOMMEND_APP(9);

	private int value;

	private AppStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
