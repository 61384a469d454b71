/*
 * Collects (csid, psid) pairs into a "pt" array on the inherited json object, skipping a pair
 * already present, and reports how many are held. The array is created and attached on first add;
 * JSON errors are printed and that pair is dropped.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.checksum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

/**
 * 批量的pair list (csid, psid)。
 */
public class PairListRequest extends JsonResult {

	JSONArray pairArray;
	
	public PairListRequest() {
	}
	
	public void ensurePairArray() {
		try {
			if(pairArray == null) {
				pairArray = new JSONArray();
				json.put("pt", pairArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 加入一个pair. 如果已经有，不再添加。
	 */
	public void addPair(String csid, String psid){
		try {
			ensurePairArray();
			JSONObject json = new JSONObject();
			json.put("psid", psid);
			json.put("csid", csid);
			if(!containsPair(json)){
				pairArray.put(json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Linear scan over all stored pairs, so adding n pairs costs O(n²) comparisons overall. Both
	 * ids are compared as strings via optString, which gives "" for an absent key, so a pair put
	 * with a null id matches one with an empty id.
	 */
	private boolean containsPair(JSONObject json) {
		boolean found = false;
		for(int i=0;i<pairArray.length(); i++){
			JSONObject existJson = pairArray.optJSONObject(i);
			String existPsid = existJson.optString("psid");
			String existCsid = existJson.optString("csid");
			String psid = json.optString("psid");
			String csid = json.optString("csid");
			if(existPsid.equals(psid) && existCsid.equals(csid)){
				found = true;
				break;
			}
		}
		return found;
	}

	public int getPairCount(){
		if(pairArray == null || pairArray.length() == 0) {
			return 0;
		}
		return pairArray.length();
	}
	
	@Override
    public String toString() {
    	return json.toString();
    }
}
