package com.lenovo.RPSFeedback.sdk.model.server;

import com.lenovo.RPSFeedback.sdk.model.local.QueryMessageResult;

public class HttpRPSResponseQuery extends HttpRPSResponseUpload {
	QueryMessageResult queryMessageResult;

	public QueryMessageResult getQueryMessageResult() {
		return queryMessageResult;
	}
}
