package com.lenovo.RPSFeedback.sdk.model.local;

public class QueryMessageResult {
	Message[] messages;
	int leftCount;
	int totalCount;

	public Message[] getMessages() {
		return messages;
	}

	public void setMessages(Message[] messages) {
		this.messages = messages;
	}

	public int getLeftCount() {
		return leftCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	@Override
	public String toString() {
		return "QueryMessageResult[" + (messages == null ? 0 : messages.length) + " of " + totalCount + "]";
	}
}
