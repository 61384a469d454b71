/*
 * Wraps the server's reply to an upload. It exposes the "result" code and walks the "data" array,
 * giving a visitor each element's cid, sid and op. The visitor can stop the walk early by
 * returning false.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpResponse extends JsonPayload {
	JSONObject root = null;

	public OpResponse(final String jsonResp) throws JSONException {
		root = new JSONObject(jsonResp);
	}

	public int getResult() {
		// Returns 2 when "result" is missing or is not a number.
		return root.optInt("result", 2);
	}

	public interface OpVisitor {
		boolean visit(Long cid, Long sid, String op);
	}

	public void forEachEvent(OpVisitor visitor) {
		JSONArray data = root.optJSONArray("data");
		if (data != null) {
			int len = data.length();
			for (int i = 0; i < len; i++) {
				JSONObject json = data.optJSONObject(i);
				// A missing cid or sid comes out as 0 and a missing op as an empty string, never
				// null. Each element of "data" must be a JSON object.
				Long cid = json.optLong("cid");
				Long sid = json.optLong("sid");
				String op = json.optString("op");
				if (!visitor.visit(cid, sid, op)) {
					return;
				}
			}
		}
	}

	@Override
	protected Object buildJson() {
		return root;
	}
}
