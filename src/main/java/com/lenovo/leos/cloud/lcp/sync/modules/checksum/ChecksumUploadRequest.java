/*
 * Builds an upload body on the inherited json object: sid checksums go into a "pt" array and cid
 * checksums into a "cpt" array, each entry pairing its id with an "adler" string, plus an optional
 * "version". Arrays are created and attached on first add, and JSON errors are only printed, so a
 * failed put leaves that entry out.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.checksum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

public class ChecksumUploadRequest extends JsonResult {

	JSONArray cptArray;
	JSONArray ptArray;
	
	public ChecksumUploadRequest() {
	}
	
	/**
	 * The null check makes repeat calls do nothing, so the same array instance stays attached
	 * under "cpt" and later puts show up in the output.
	 */
	public void ensureCptArray() {
		try {
			if(cptArray == null) {
				cptArray = new JSONArray();
				json.put("cpt", cptArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void ensurePtArray() {
		try {
			if(ptArray == null) {
				ptArray = new JSONArray();
				json.put("pt", ptArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addSidChecksum(String sid, String adler) {
		try {
			ensurePtArray();
			JSONObject json = new JSONObject();
			json.put("sid", sid);
			json.put("adler", adler);
			ptArray.put(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addCidChecksum(Integer cid, String adler) {
		try {
			ensurePtArray();
			ensureCptArray();
			JSONObject json = new JSONObject();
			json.put("cid", cid);
			json.put("adler", adler);
			cptArray.put(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setVersion(Long version) {
		try {
			json.put("version", version);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
    public String toString() {
    	return json.toString();
    }
}
