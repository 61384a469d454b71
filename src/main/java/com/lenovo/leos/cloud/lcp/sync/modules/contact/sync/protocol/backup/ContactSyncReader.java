/*
 * Walks the "ct" array in json2 and hands each entry to the callback as a Bundle holding its "op",
 * "cid" and "sid". It produces no bytes of its own.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.backup;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;
import com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol.SyncResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactSyncReader extends SyncResponse {
	public ContactSyncReader(String bodyString) throws JSONException {
		super(bodyString);
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

	@Override
	public void accept(JsonResult.ResultCallback visitor) {
		// If "ct" is missing or not an array, no callback is made. A missing "cid" or "sid"
		// arrives as 0 and a missing "op" as an empty string. The callback's return value is not
		// checked, so every entry is delivered.
		JSONArray contacts = this.json2.optJSONArray("ct");
		if (contacts != null) {
			int len = contacts.length();
			for (int i = 0; i < len; ++i) {
				JSONObject ct = contacts.optJSONObject(i);
				int cid = ct.optInt("cid");
				Long sid = ct.optLong("sid");
				String op = ct.optString("op");

				Bundle bundle = new Bundle();

				bundle.putString("op", op);
				bundle.putInt("cid", cid);
				bundle.putLong("sid", sid);
				visitor.onResult(bundle);
			}
		}
	}
}
