package com.lenovo.feedback.network;

/**
 * Result of a request: stat 0 with the body, -1 no connection, -2 an HTTP error status, -3 any
 * other failure.
 */
public interface IRequestCallbackListener {
	void onRequestCallback(Integer stat, String url, String result);
}
