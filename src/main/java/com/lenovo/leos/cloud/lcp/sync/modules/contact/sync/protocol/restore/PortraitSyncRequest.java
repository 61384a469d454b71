/*
 * Builds a request that lists portrait sids as numbers in a "pt" array beside device_id and pid,
 * and toString gives the JSON. Errors are printed rather than thrown.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortraitSyncRequest extends JsonResult {
	JSONObject body = new JSONObject();

	public PortraitSyncRequest() {
	}

	public PortraitSyncRequest(String deviceId, String pid) {
		this.setDeviceId(deviceId);
		this.setPid(pid);
	}

	public PortraitSyncRequest(String deviceId) {
		this(deviceId, "-1");
	}

	/**
	 * This is true whenever the "pt" key exists, which includes the empty array left by
	 * clearPortraits or getPortraitCount.
	 */
	public boolean hasPortraits() {
		return this.body.opt("pt") != null;
	}

	private void setDeviceId(String deviceId) {
		try {
			this.body.put("device_id", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setPid(String pid) {
		try {
			this.body.put("pid", pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addPortrait(String sid) {
		try {
			// A non-numeric sid fails in Long.valueOf and is only printed, but the array has
			// already been created by then.
			this.getPortraitArray().put(Long.valueOf(sid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getPortraitCount() {
		int length = 0;

		try {
			length = this.getPortraitArray().length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return length;
	}

	public void clearPortraits() {
		try {
			// Removing the key and then recreating it leaves an empty "pt" array rather than no
			// key.
			this.body.remove("pt");
			this.getPortraitArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private JSONArray getPortraitArray() throws JSONException {
		JSONArray portraits = this.body.optJSONArray("pt");
		if (portraits == null) {
			portraits = new JSONArray();
			this.body.put("pt", portraits);
		}

		return portraits;
	}

	@Override
	public String toString() {
		return this.body.toString();
	}
}
