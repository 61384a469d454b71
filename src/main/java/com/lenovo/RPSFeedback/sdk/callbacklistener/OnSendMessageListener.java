package com.lenovo.RPSFeedback.sdk.callbacklistener;

/**
 * Outcome of a CommitMessageTask, called on the task's thread.
 */
public interface OnSendMessageListener {
	void onSuccess(String messageID);

	void onFail(String messageID, int errorCode);
}
