/*
 * Builds the JSON body of a restore request: device_id, pid "-1", and a data array that the raw
 * checksum entries are appended to. hasData shows whether any array was added, and toBytes
 * serializes the body as UTF-8.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.c.a.checksum;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsUploadRequest {
	JSONObject body = new JSONObject();
	
	public SmsUploadRequest(String deviceId) {
		try {
			body.put("device_id", deviceId);
			body.put("pid", "-1");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * A null array is ignored without creating data; otherwise each element is appended in order
	 * after existing entries.
	 */
	public void addSms(JSONArray sms) throws JSONException {
		if (null == sms) return;
		JSONArray data = getDataArray();
		for (int i = 0, n = sms.length(); i < n; i ++) {
			data.put(sms.get(i));
		}
	}
	
	private JSONArray getDataArray() throws JSONException {
		JSONArray data = body.optJSONArray("data");
		if (null == data) {
			data = new JSONArray();
			body.put("data", data);
		}
		return data;
	}
	
	/**
	 * True once any non-null array has been added, even an empty one, since getDataArray creates
	 * the key before the copy loop.
	 */
	public boolean hasData() {
		return null != body.opt("data");
	}
	
	@Override
	public String toString() {
		return body.toString();
	}
	
	public byte[] toBytes() {
		String s = this.toString();
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil2.logError(e);
			throw new IllegalArgumentException(e);
		}
	}
	
}
