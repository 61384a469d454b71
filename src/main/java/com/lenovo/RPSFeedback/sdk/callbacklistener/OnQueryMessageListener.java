package com.lenovo.RPSFeedback.sdk.callbacklistener;

import com.lenovo.RPSFeedback.sdk.model.local.QueryMessageResult;

/**
 * Outcome of a QueryMessageTask, called on the task's thread.
 */
public interface OnQueryMessageListener {
	void onSuccess(QueryMessageResult result);

	void onFail(int errorCode);
}
