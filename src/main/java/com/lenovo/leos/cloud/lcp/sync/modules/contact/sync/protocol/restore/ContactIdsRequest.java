/*
 * Builds a restore request that lists contact sids in a "ct" array beside device_id and pid, and
 * toString gives the JSON. JSON errors are printed, not thrown.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactIdsRequest extends JsonResult {
	JSONObject body = new JSONObject();

	public ContactIdsRequest() {
	}

	public ContactIdsRequest(String deviceId, String pid) {
		this.setDeviceId(deviceId);
		this.setPid(pid);
	}

	public ContactIdsRequest(String deviceId) {
		this(deviceId, "-1");
	}

	/**
	 * This needs at least one entry, so after clearContacts it reports false even though the "ct"
	 * key exists.
	 */
	public boolean hasContacts() {
		return this.body.optJSONArray("ct") != null
				&& this.body.optJSONArray("ct").length() > 0;
	}

	public int getContactCount() {
		JSONArray ja = this.body.optJSONArray("ct");
		return ja == null ? 0 : ja.length();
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

	/**
	 * sids are stored as the given strings without parsing, so "15" is sent as "15".
	 */
	public void addContactId(String sid) {
		try {
			this.getContactArray().put(sid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private JSONArray getContactArray() throws JSONException {
		JSONArray groups = this.body.optJSONArray("ct");
		if (groups == null) {
			groups = new JSONArray();
			this.body.put("ct", groups);
		}

		return groups;
	}

	/**
	 * Replaces the array and leaves device_id and pid in place.
	 */
	public void clearContacts() {
		try {
			this.body.put("ct", new JSONArray());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		return this.body.toString();
	}
}
