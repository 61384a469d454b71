/*
 * Parses a group backup response from a string, reports its result code, and hands each "cg" entry
 * to a callback as a Bundle of cid, sid and op.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupSyncReader extends JsonResult {
	JSONObject body = null;

	public GroupSyncReader(String bodyString) throws JSONException {
		this.body = new JSONObject(bodyString);
	}

	@Override
	public int getResult() {
		// A missing "result" key gives -1. A present but non-numeric value gives 0 through optInt.
		if (this.body != null && this.body.has("result")) {
			return this.body.optInt("result");
		}
		return -1;
	}

	public void accept(JsonResult.ResultCallback visitor) {
		// The callback's return value is ignored, so every entry is delivered.
		JSONArray groups = this.body.optJSONArray("cg");
		if (groups != null) {
			int len = groups.length();
			for (int i = 0; i < len; ++i) {
				JSONObject group = groups.optJSONObject(i);
				int cid = group.optInt("cid");
				Long sid = group.optLong("sid");
				Bundle bundle = new Bundle();
				bundle.putInt("cid", cid);
				bundle.putLong("sid", sid);
				bundle.putString("op", group.optString("op"));
				visitor.onResult(bundle);
			}
		}
	}
}
