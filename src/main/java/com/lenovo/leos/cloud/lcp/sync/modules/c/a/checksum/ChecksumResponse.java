/*
 * Parses the server's checksum reply and exposes three arrays of month entries: s_add, c_add and
 * diff. The has methods test for a non-empty array. getSAdd and getDiff hand out the raw arrays.
 * The visit methods turn each valid entry into a month plus phone list and pass it to a
 * ChecksumVisitor together with a progress fraction.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.c.a.checksum;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumResponse {
	JSONObject json = null;
	
	public ChecksumResponse(String bodyString) {
		try {
			this.json = new JSONObject(bodyString);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
	
	public int getResult() {
		return (null != json && json.has("result")) ? json.optInt("result") : -1;
	}
	
	/**
	 * True only when the key holds a non-empty array; an absent key or a non-array value gives
	 * false.
	 */
	public boolean hasSAdd() {
		JSONArray sadd = json.optJSONArray("s_add");
		return null != sadd && sadd.length() > 0;
	}
	
	public boolean hasCAdd() {
		JSONArray cadd = json.optJSONArray("c_add");
		return null != cadd && cadd.length() > 0;
	}
	
	public boolean hasDiff() {
		JSONArray diff = json.optJSONArray("diff");
		return null != diff && diff.length() > 0;
	}
	
	public void visitDiff(ChecksumVisitor visitor) {
		visitEntries(json.optJSONArray("diff"), visitor);
	}
	
	public void visitCAdd(ChecksumVisitor visitor) {
		visitEntries(json.optJSONArray("c_add"), visitor);
	}
	
	public JSONArray getSAdd() {
		return json.optJSONArray("s_add");
	}
	
	public JSONArray getDiff() {
		return json.optJSONArray("diff");
	}
	
	/**
	 * Entries that are not objects, or that have an empty month or phone list, are skipped.
	 * Progress uses the raw index, so skipped entries still advance it, e.g. i=1 of 4 gives 0.5.
	 * Phone values go through optString, so non-string values are converted to text.
	 */
	private void visitEntries(JSONArray array, ChecksumVisitor visitor) {
		if (null == array) return;
		for (int i = 0, len = array.length(); i < len; i++) {
			JSONObject itm = array.optJSONObject(i);
			if (null == itm) continue;
			String month = itm.optString("month");
			JSONArray phones = itm.optJSONArray("phone");
			if (TextUtils.isEmpty(month) || null == phones || phones.length() == 0) continue;
			String[] phoneList = new String[phones.length()];
			for (int j = 0; j < phoneList.length; j ++) {
				phoneList[j] = phones.optString(j);
			}
			visitor.onEntry((1.0F * (i + 1))/len, month, phoneList);
		}
	}
	
	/**
	 * Callback for one month entry. progress is in (0,1], and phoneNumbers is a new array that the
	 * receiver may reorder.
	 */
	public interface ChecksumVisitor {
		public void onEntry(float progress, String month, String... phoneNumbers);
	}
}
