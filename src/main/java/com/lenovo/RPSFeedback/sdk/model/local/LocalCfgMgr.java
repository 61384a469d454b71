package com.lenovo.RPSFeedback.sdk.model.local;

import android.content.Context;

/**
 * Where the feedback server is (the setting com.lenovo.rpsfeedback.host) and the key that names
 * this app to it (its package name).
 */
public class LocalCfgMgr {
	private final String applicationToken;

	public LocalCfgMgr(Context context) {
		applicationToken = context.getPackageName();
	}

	public String getRpsFeedbackHost() {
		return System.getProperty("com.lenovo.rpsfeedback.host", "http://feedback.example/rps");
	}

	public String getApplicationToken() {
		return applicationToken;
	}
}
