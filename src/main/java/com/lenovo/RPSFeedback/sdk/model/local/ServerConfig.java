package com.lenovo.RPSFeedback.sdk.model.local;

public class ServerConfig {
	private int httpTimeoutMillis = 10000;

	public int getHttpTimeoutMillis() {
		return httpTimeoutMillis;
	}
}
