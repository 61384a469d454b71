package com.lenovo.RPSFeedback.sdk.model.local;

/**
 * One sent message as the server keeps it, with the reply when there is one.
 */
public class Message {
	String messageID;
	String title;
	String body;
	String label;
	long time;
	String reply;

	public String getMessageID() {
		return messageID;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public long getTime() {
		return time;
	}

	public String getReply() {
		return reply;
	}
}
