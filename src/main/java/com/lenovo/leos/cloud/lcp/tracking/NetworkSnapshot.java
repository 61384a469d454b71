package com.lenovo.leos.cloud.lcp.tracking;

/**
 * The network type and status probed at one moment.
 */
class NetworkSnapshot {
	private final String type;
	private final String status;
	private final long timestamp = System.currentTimeMillis();

	NetworkSnapshot(String type, String status) {
		this.type = type;
		this.status = status;
	}

	String getType() {
		return type;
	}

	String getStatus() {
		return status;
	}

	long getTimestamp() {
		return timestamp;
	}
}
