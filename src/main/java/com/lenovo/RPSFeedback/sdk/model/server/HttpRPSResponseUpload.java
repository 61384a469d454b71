package com.lenovo.RPSFeedback.sdk.model.server;

public class HttpRPSResponseUpload {
	boolean success;
	int errorCode;

	public boolean isSuccess() {
		return success;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
