/*
 * Builds a request body of the form {"sid":[...]} by appending ids one at a time, and getCount
 * reports how many were added.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SidListPayload extends JsonPayload {
	JSONObject root = null;
	JSONArray sids = null;

	public SidListPayload() throws JSONException {
		root = new JSONObject();
		sids = new JSONArray();
		// root holds this same array, so each addSid shows up in the serialized output without
		// rebuilding.
		root.put("sid", sids);
	}

	public void addSid(final Long sid) {
		// Ids are appended in call order and duplicates are kept.
		sids.put(sid);
	}

	public int getCount() {
		return sids.length();
	}

	@Override
	protected Object buildJson() {
		return root;
	}
}
