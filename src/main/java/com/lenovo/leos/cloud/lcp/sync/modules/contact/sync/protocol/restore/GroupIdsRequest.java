/*
 * Builds a restore request that lists group sids as numbers in a "cg" array beside device_id and
 * pid, and toString gives the JSON. Errors, including failures to parse a number, are printed
 * rather than thrown.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupIdsRequest extends JsonResult {
	JSONObject body = new JSONObject();

	public GroupIdsRequest() {
	}

	public GroupIdsRequest(String deviceId, String pid) {
		this.setDeviceId(deviceId);
		this.setPid(pid);
	}

	public GroupIdsRequest(String deviceId) {
		this(deviceId, "-1");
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

	public void addGroupId(String sid) {
		try {
			// getGroupArray runs before the parse, so a non-numeric sid still leaves an empty "cg"
			// array behind. The NumberFormatException is only printed.
			this.getGroupArray().put(Long.valueOf(sid));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getGroupCount() {
		int length = 0;

		try {
			// Counting creates an empty "cg" array as a side effect.
			length = this.getGroupArray().length();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return length;
	}

	private JSONArray getGroupArray() throws JSONException {
		JSONArray groups = this.body.optJSONArray("cg");
		if (groups == null) {
			groups = new JSONArray();
			this.body.put("cg", groups);
		}
		return groups;
	}

	@Override
	public String toString() {
		return this.body.toString();
	}
}
