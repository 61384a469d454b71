package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import org.json.JSONObject;

/**
 * One profile stored on the appconfig server: its id, data value, attachment url and size.
 */
public class ProfilesBackupInfo {
	private Long dataId;
	private String dataValue;
	private String attachment;
	private long size;

	public ProfilesBackupInfo(JSONObject json) {
		dataId = json.optLong("data_id");
		dataValue = json.optString("data_value");
		attachment = json.optString("attachment");
		size = json.optLong("size");
	}

	public Long getDataId() {
		return dataId;
	}

	public String getDataValue() {
		return dataValue;
	}

	public String getAttachment() {
		return attachment;
	}

	public long getSize() {
		return size;
	}
}
