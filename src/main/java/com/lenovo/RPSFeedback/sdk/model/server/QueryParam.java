package com.lenovo.RPSFeedback.sdk.model.server;

import com.lenovo.RPSFeedback.sdk.util.JsonUtil;

/**
 * Which of the device's messages to return: from offset, at most count, newest first.
 */
public class QueryParam {
	int offset = 0;
	int count = 50;

	public String toJsonString() {
		return JsonUtil.toJson(this);
	}
}
