package com.lenovo.RPSFeedback.sdk.task;

/**
 * A request to the feedback server. TaskManager.execute runs it on a worker thread.
 */
public abstract class AbstractHttpRequestTask implements Runnable {
	protected abstract void processHttpRequest();

	@Override
	public void run() {
		processHttpRequest();
	}
}
