/*
 * Reads a group restore response and hands each "cg" entry to the callback as a Bundle of sid, "n"
 * and op, all as strings. Iteration stops when the callback returns false.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupResponseReader extends JsonResult {
	JSONObject body = null;

	public GroupResponseReader(String bodyString) throws JSONException {
		this.body = new JSONObject(bodyString);
	}

	@Override
	public int getResult() {
		// A missing "result" key gives -1.
		if (this.body != null && this.body.has("result")) {
			return this.body.optInt("result");
		}
		return -1;
	}

	public void accept(JsonResult.ResultCallback visitor) {
		JSONArray groups = this.body.optJSONArray("cg");
		if (groups != null) {
			int len = groups.length();
			for (int i = 0; i < len; ++i) {
				JSONObject group = groups.optJSONObject(i);

				String title = group.optString("n");
				String op = group.optString("op");
				Bundle bundle = new Bundle();

				// sid is read with optString, so a numeric 7 arrives as the string "7" and a
				// missing sid as an empty string.
				bundle.putString("sid", group.optString("sid"));
				bundle.putString("n", title);
				bundle.putString("op", op);

				if (!(visitor.onResult(bundle)))
					return;
			}
		}
	}
}
