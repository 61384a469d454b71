/*
 * Reads a restore response that maps contacts to groups. For each "ct_cg" entry it hands the
 * callback a Bundle with the contact sid, its "cg" title list and progress counters, and it stops
 * as soon as the callback returns false.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.sync.protocol.restore;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactGroupResponseReader extends JsonResult {
	JSONObject body = null;

	public ContactGroupResponseReader(String bodyString) throws JSONException {
		this.body = new JSONObject(bodyString);
	}

	@Override
	public int getResult() {
		if (this.body != null && this.body.has("result")) {
			return this.body.optInt("result");
		}
		return -1;
	}

	public void accept(JsonResult.ResultCallback visitor) {
		JSONArray ctGroups = this.body.optJSONArray("ct_cg");
		if (ctGroups != null) {
			int len = ctGroups.length();
			for (int i = 0; i < len; ++i) {
				Bundle bundle = new Bundle();
				JSONObject ctGroup = ctGroups.optJSONObject(i);
				// sid is kept as a string, and a missing one becomes empty.
				String sid = ctGroup.optString("sid");
				bundle.putString("sid", sid);
				JSONArray groupTitles = ctGroup.optJSONArray("cg");
				// When "cg" is absent, the Bundle has no "cg" key at all rather than an empty
				// list.
				if (groupTitles != null) {
					ArrayList<String> titleList = new ArrayList<String>();
					for (int j = 0; j < groupTitles.length(); j++) {
						String title = groupTitles.optString(j);
						titleList.add(title);
					}
					bundle.putStringArrayList("cg", titleList);
				}
				// "total" is the entry count and "cur" the zero-based index, so the last of 5
				// entries reports cur 4.
				bundle.putInt("total", len);
				bundle.putInt("cur", i);
				if (!(visitor.onResult(bundle)))
					return;
			}
		}
	}
}
