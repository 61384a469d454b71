/*
 * Parses a JSON string and serialises it again as UTF-8 bytes, so key order and whitespace in the
 * output can differ from the input text. An unparsable string fails in the constructor with an
 * IllegalStateException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonPayload {
	private JSONObject json = new JSONObject();

	public JsonPayload(String json) {
		try {
			this.json = new JSONObject(json);
		} catch (JSONException e) {
			// 理论上不应该发写
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	public byte[] toBytes() {
		String s = json.toString();
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil2.logError(e);
			throw new IllegalArgumentException(e);
		}
	}
}
