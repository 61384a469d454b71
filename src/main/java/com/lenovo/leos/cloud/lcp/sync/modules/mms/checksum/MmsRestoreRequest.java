/*
 * Builds a JSON body with device_id and pid, plus one message's address, date and type at the top
 * level.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.checksum;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsRestoreRequest extends JsonPayload{
	JSONObject body;

	public MmsRestoreRequest(String deviceId,String pid) {
		super();
		this.body = new JSONObject();
		try {
			body.put("device_id", deviceId);
			body.put("pid", pid);
		} catch (JSONException e) {
		    Log.e("MmsRestoreRequest", "Unexcepted JSONException ocurr!", e);
		}
	}
	
	/**
	 * A second call overwrites the first message's keys. Any missing key in mms throws
	 * JSONException.
	 */
	public void addMessage(JSONObject mms) throws JSONException {
		body.put("address", mms.getString("address"));
		body.put("date", mms.getLong("date"));
		body.put("type", mms.getInt("type"));
	}
	
	public JSONObject getBody() {
		// Returns the live object, so edits change later toString and toBytes output.
		return body;
	}

	@Override
	public String toString() {
		return body.toString();
	}
	
}
