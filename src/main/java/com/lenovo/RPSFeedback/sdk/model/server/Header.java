package com.lenovo.RPSFeedback.sdk.model.server;

import com.lenovo.RPSFeedback.sdk.model.local.LocalCfgMgr;

/**
 * The Header part of a request: the app's key, the mode and how many messages follow.
 */
public class Header {
	String appKey;
	String mode = "1";
	int count = 1;

	public Header(LocalCfgMgr cfg) {
		appKey = cfg.getApplicationToken();
	}

	public String getMode() {
		return mode;
	}

	public int getCount() {
		return count;
	}
}
