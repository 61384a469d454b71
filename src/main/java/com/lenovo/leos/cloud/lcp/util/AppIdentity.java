/*
 * getHostId returns LsfWrapper's username, and getHostName returns its user id.
 */
package com.lenovo.leos.cloud.lcp.util;

import com.lenovo.leos.cloud.lcp.app.LsfWrapper;

public final class AppIdentity {
	public static String getHostId() {
		return LsfWrapper.getUsername();
	}

	public static String getHostName() {
		return LsfWrapper.getUserId();
	}
}
