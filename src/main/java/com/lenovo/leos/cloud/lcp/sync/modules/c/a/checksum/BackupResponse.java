/*
 * Parses the server's backup reply; text that is not a JSON object fails with an
 * IllegalStateException. The result is -1 when the field is absent, and add_num reads as 0 when
 * missing.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.c.a.checksum;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupResponse {
	JSONObject json = null;
	
	public BackupResponse(String bodyString) {
		try {
			this.json = new JSONObject(bodyString);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
	
	public int getResult() {
		return (null != json && json.has("result")) ? json.optInt("result") : -1;
	}
	
	public int getAddNum() {
		return json.optInt("add_num");
	}
}
