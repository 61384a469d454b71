/*
 * Builds a JSON upload body with device_id, pid "-1" and a data array of month groups. Each group
 * holds a month and its own data array of per-phone records. Records for the same month share one
 * group, which is found by a linear scan and created on first use.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.c.a.checksum;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddRecordsRequest {
	JSONObject body = new JSONObject();
	
	public AddRecordsRequest(String deviceId) {
		try {
			body.put("device_id", deviceId);
			body.put("pid", "-1");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public String toString() {
		return body.toString();
	}
	
	/**
	 * Serializes the JSON text as UTF-8; the encoding exception is logged and rethrown unchecked.
	 */
	public byte[] toBytes() {
		String s = this.toString();
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil2.logError(e);
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Appends one phone record under its month group. The locked array is written only when the
	 * list is non-null and non-empty. Adding the same phone twice gives two records.
	 */
	public void addRecord(String month, String phone, int count, long timesum, List<Long> locked) {
		try {
			JSONObject item = findOrCreateMonth(month);
			JSONObject itemData = new JSONObject();
			itemData.put("phone", phone);
			itemData.put("nums", count);
			itemData.put("timesum", timesum);
			if (null != locked && locked.size() > 0) {
				JSONArray lockeds = new JSONArray();
				for (Long l : locked) {
					lockeds.put(l);
				}
				itemData.put("locked", lockeds);
			}
			// This lookup never yields null, because a group is only ever created with an empty
			// data array.
			JSONArray itemDatas = item.optJSONArray("data");
			itemDatas.put(itemData);
			
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}	
	}
	
	/**
	 * Returns the first group whose month string equals the argument. If none matches, an empty
	 * group is appended to data and returned.
	 */
	private JSONObject findOrCreateMonth(String month) throws JSONException {
		JSONArray items = getDataArray();
		for (int i = 0, size = items.length(); i < size; i++) {
			JSONObject item = items.getJSONObject(i);
			String m = item.optString("month");
			if (null != m && m.equals(month)) {
				return item;
			}
		}
		JSONObject item = new JSONObject();
		item.put("month", month);
		item.put("data", new JSONArray());
		items.put(item);
		return item;
	}
	
	/**
	 * Creates the top-level data array on first use, so the body has no data key until a record is
	 * added.
	 */
	private JSONArray getDataArray() throws JSONException {
		JSONArray data = body.optJSONArray("data");
		if (null == data) {
			data = new JSONArray();
			body.put("data", data);
		}
		return data;
	}
	
}
