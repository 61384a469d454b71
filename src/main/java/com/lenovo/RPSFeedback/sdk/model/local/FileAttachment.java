package com.lenovo.RPSFeedback.sdk.model.local;

public class FileAttachment {
	private final String filePath;

	public FileAttachment(String filePath) {
		this.filePath = filePath;
	}

	public String getFilePath() {
		return filePath;
	}
}
