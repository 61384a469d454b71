package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import com.lenovo.leos.cloud.lcp.b.stream.MetaInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The key, category and data values a profile is stored with on the appconfig server.
 */
public class ProfilesMetaInfo implements MetaInfo {
	private final String key;
	private String category;
	private final JSONObject data = new JSONObject();

	public ProfilesMetaInfo(String key) {
		this.key = key;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void set(String name, Object value) {
		try {
			data.put(name, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getKey() {
		return key;
	}

	public String getCategory() {
		return category;
	}

	/** The data values as the JSON text the server keeps as data_value. */
	public String getDataValue() {
		return data.toString();
	}
}
