/*
 * Parses a sync check reply and keeps its seven optional top-level arrays. Raw arrays are returned
 * directly, while the id lists for s_del, c_add and c_diff and the csid list for s_diff are built
 * on first request and cached, so callers share and can change the same list. hasChanges reports
 * whether any of the seven arrays has at least one element.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.checksum;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

public class SyncCheckResult extends JsonResult{

	private JSONArray sAddArray;
	private JSONArray sDiffArray;
	private List<String> sDiffCsids;
	private JSONArray sDelArray;
	private JSONArray cDiffArray;
	private JSONArray cAddArray;
	private JSONArray existArray;
	private JSONArray cExistArray;
	private List<String> sDelIds;
	private List<String> cAddIds;
	private List<String> cDiffIds;

	/**
	 * Absent keys leave their arrays null; the raw-array getters then return null, while the list
	 * getters return empty lists.
	 */
	public SyncCheckResult(String jsonResponse) throws JSONException {
		json = new JSONObject(jsonResponse);

		sAddArray = json.optJSONArray("s_add");
		sDiffArray = json.optJSONArray("s_diff");
		sDelArray = json.optJSONArray("s_del");
		cDiffArray = json.optJSONArray("c_diff");
		cAddArray = json.optJSONArray("c_add");
		existArray = json.optJSONArray("exist");
		cExistArray = json.optJSONArray("cexist");
	}

	public JSONArray getSAddArray() {
		return sAddArray;
	}

	public JSONArray getSDiffArray() {
		return sDiffArray;
	}

	public List<String> getSDelIds() {

		if (sDelIds == null) {
			sDelIds = toStringList(sDelArray);
		}
		return sDelIds;
	}

	public List<String> getCDiffIds() {
		if (cDiffIds == null) {
			cDiffIds = toStringList(cDiffArray);
		}
		return cDiffIds;
	}

	public JSONArray getExistArray() {
		return existArray;
	}

	public JSONArray getCExistArray() {
		return cExistArray;
	}

	public List<String> getSDiffCsids() {
		if (sDiffCsids == null) {
			sDiffCsids = extractCsids(sDiffArray);
		}
		return sDiffCsids;
	}

	/**
	 * An entry without "csid" contributes an empty string, which keeps list positions aligned with
	 * the array.
	 */
	private List<String> extractCsids(JSONArray array) {
		List<String> resultList = new ArrayList<String>();
		if (array == null || array.length() == 0)
			return resultList;
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			String csid = object.optString("csid");
			resultList.add(csid);
		}
		return resultList;
	}

	public List<String> getCAddIds() {
		if (cAddIds == null) {
			cAddIds = toStringList(cAddArray);
		}
		return cAddIds;
	}

	/**
	 * optString converts each element to text, so [7, "9"] gives ["7", "9"].
	 */
	private List<String> toStringList(JSONArray array) {
		List<String> resultList = new ArrayList<String>();
		if (array == null || array.length() == 0)
			return resultList;
		for (int i = 0; i < array.length(); i++) {
			String item = array.optString(i);
			resultList.add(item);
		}
		return resultList;
	}

	@Override
	public String toString() {
		return json == null ? "" : json.toString();
	}

	/**
	 * One non-empty array is enough; for example only "exist" holding [5] makes this true even
	 * with no additions or deletions.
	 */
	public boolean hasChanges() {
		boolean changed = notEmpty(sAddArray)
				|| notEmpty(sDiffArray)
				|| notEmpty(sDelArray)
				|| notEmpty(cDiffArray)
				|| notEmpty(cAddArray)
				|| notEmpty(existArray)
				|| notEmpty(cExistArray);
		return changed;
	}

	private static boolean notEmpty(JSONArray array) {
		return array != null && array.length() > 0;
	}
}
