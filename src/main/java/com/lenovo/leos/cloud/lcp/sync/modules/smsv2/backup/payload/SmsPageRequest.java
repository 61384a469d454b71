/*
 * Builds a paged request body with device_id, pid, limit, offset and a "data" array of message
 * entries. getData creates the array lazily, addSmsArray appends to it, and clearData removes it
 * so the next page starts empty; setPaging overwrites limit and offset, so one instance can be
 * reused for successive pages.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsPageRequest {
	JSONObject json ;
	
	public SmsPageRequest(String deviceId,String pid) {
		json=new JSONObject();
		try {
			json.put("device_id", deviceId);
			json.put("pid", pid);
		} catch (JSONException e) {
			//理论上不应该发写
			throw new IllegalStateException("Unexcepted JSONException occured",e);
		}
	}

	/**
	 * Copies the elements one by one into the request's own array, so later changes to the
	 * argument array itself do not show up here, although the element objects are shared.
	 */
	public void addSmsArray(JSONArray sms) throws JSONException{
		JSONArray data = getData();
		
		int n=sms.length();
		// Unlike the other mutators, this passes JSONException to the caller instead of wrapping
		// it.
		for (int i = 0; i < n; i++) {
			data.put(sms.get(i));
		}
	}
	
	public void setPaging(int limit,int offset) {
		try
		{
			json.put("limit", limit);
			json.put("offset", offset);
		} catch (JSONException e)
		{
			//理论上只要key不为null,就不应抛异常
			throw new IllegalStateException("Unexcepted JSONException occured",e);
		}
	}
	
	public JSONArray getData() {
		JSONArray data = json.optJSONArray("data");
		if (data == null) {
			data = new JSONArray();
			try {
				json.put("data", data);
			} catch (JSONException e) {
				// 在设置不合法key时(如 ==null),会抛异常,这里不应抛这异常
				throw new IllegalStateException("Unexcepted JSONException occured", e);
			}
		}
		return data;
	}

	@Override
	public String toString() {
		return json.toString();
	}

	/**
	 * After removal, getData creates a fresh empty array on its next call.
	 */
	public void clearData() {
		json.remove("data");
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
