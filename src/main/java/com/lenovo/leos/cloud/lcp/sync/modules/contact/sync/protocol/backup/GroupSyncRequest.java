/*
 * Builds the JSON body of a group backup request. The constructors set device_id and pid, and each
 * add, update or delete call appends one object to a "cg" array created on first use. toString
 * serializes the result. JSON errors are only printed, so a failed put leaves that key or entry
 * out of the body.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSyncRequest extends JsonResult {
	JSONObject body = new JSONObject();

	public GroupSyncRequest() {
	}

	public GroupSyncRequest(String deviceId, String pid) {
		this.setDeviceId(deviceId);
		this.setPid(pid);
	}

	public GroupSyncRequest(String deviceId) {
		this(deviceId, "-1");
	}

	public boolean hasGroups() {
		return this.body.opt("cg") != null;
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

	public void addGroup(int cid, String title) {
		// An add carries cid but no sid, a delete carries sid but no cid, and an update carries
		// both, with sid left out if it is null.
		this.putGroupOperation(Integer.valueOf(cid), null, title, "add");
	}

	public void deleteGroup(long sid, String title) {
		this.putGroupOperation(null, Long.valueOf(sid), title, "delete");
	}

	public void updateGroup(int cid, Long sid, String title) {
		this.putGroupOperation(Integer.valueOf(cid), sid, title, "update");
	}

	private void putGroupOperation(Integer cid, Long sid, String title,
			String operatin) {
		try {
			JSONArray groups = this.getGroupArray();
			JSONObject group = new JSONObject();
			if (cid != null) {
				group.put("cid", cid);
			}
			if (sid != null) {
				group.put("sid", sid);
			}
			// A null title leaves no "n" key, because put with a null value removes the mapping.
			group.put("n", title);
			group.put("op", operatin);
			groups.put(group);
		} catch (JSONException e) {
			e.printStackTrace();
		}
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
