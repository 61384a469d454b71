/*
 * Appends psid strings in call order to a "pt" array on the inherited json object, creating and
 * attaching the array on first add; duplicates are kept.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.checksum;

import org.json.JSONArray;
import org.json.JSONException;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

public class PsidListRequest extends JsonResult {

	JSONArray psidArray;
	
	public PsidListRequest() {
	}
	
	public void ensurePsidArray() {
		try {
			if(psidArray == null) {
				psidArray = new JSONArray();
				json.put("pt", psidArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public void addPsid(String psidStr){
		ensurePsidArray();
		psidArray.put(psidStr);
	}
	
	@Override
    public String toString() {
    	return json.toString();
    }
}
