/*
 * Builds a checksum sync body on the inherited json object: a "ct" object holding "same", "diff"
 * and "delete" sid arrays plus an "add" array of cid/crc/adler records, a "ct_cg" array of per-sid
 * group lists, and an optional "version". Each container is created and attached on first use, and
 * later calls append to the same instance. getDeletes reads the "delete" sids back from what was
 * built. JSON errors are printed or logged, and the affected entry is dropped.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.checksum;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

public class SyncChecksumRequest extends JsonResult {

	JSONObject checksums;
	JSONArray ctCgArray;
	
	public SyncChecksumRequest() {
	}
	
	public void ensureChecksums() {
		try {
			if(checksums == null) {
				checksums = new JSONObject();
				json.put("ct", checksums);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 确保联系人分组数组
	 */
	public void ensureCtCgArray() {
		try {
			if(ctCgArray == null) {
				ctCgArray = new JSONArray();
				json.put("ct_cg", ctCgArray);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addSame(Long sid) {
		try {
			ensureChecksums();
			// The sub-array is looked up on the attached checksums object each time rather than
			// kept in a field, so it is created once and reused by later calls.
			JSONArray localSid = checksums.optJSONArray("same");
			if(localSid == null) {
				localSid = new JSONArray();
				checksums.put("same", localSid);
			}
			localSid.put(sid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addAdd(Integer cid, String crc, String adler ) {
		try {
			ensureChecksums();
			JSONArray localAdd = checksums.optJSONArray("add");
			if(localAdd == null) {
				localAdd = new JSONArray();
				checksums.put("add", localAdd);
			}
			JSONObject jsonAdd = new JSONObject();
			jsonAdd.put("cid", cid);
			jsonAdd.put("crc", crc);
			jsonAdd.put("adler", adler);
			localAdd.put(jsonAdd);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addDiff(Long sid) {
		try {
			ensureChecksums();
			JSONArray localDiff = checksums.optJSONArray("diff");
			if(localDiff == null) {
				localDiff = new JSONArray();
				checksums.put("diff", localDiff);
			}
			localDiff.put(sid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addDelete(Long sid) {
		try {
			ensureChecksums();
			JSONArray localDelete = checksums.optJSONArray("delete");
			if(localDelete == null) {
				localDelete = new JSONArray();
				checksums.put("delete", localDelete);
			}
			localDelete.put(sid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public List<Long> getDeletes() {
		List<Long> deletedSids = new ArrayList<Long>();
		// Calling ensureChecksums here means a read on a fresh request still attaches an empty
		// "ct" object to the output.
		ensureChecksums();
		JSONArray localDelete = checksums.optJSONArray("delete");
		if(localDelete != null) {
			for(int i=0;i<localDelete.length();i++) {
				// optLong yields 0 for an element that cannot be read as a number, so the list has
				// one value per array element.
				deletedSids.add(localDelete.optLong(i));
			}
		}
		return deletedSids;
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

	/**
	 * 将分组信息集合添加到json对象: key 为 sid, value 为分组集合
	 * @param allContactGroupReq
	 */
	public void addContactGroups(Map<String, List<String>> allContactGroupReq) {

		// Each map entry becomes one {"sid", "cg"} object in the map's iteration order; a
		// JSONException stops the loop, and the entries already added are kept.
		ensureCtCgArray();
		try {
			Set<Map.Entry<String, List<String>>> entrySet = allContactGroupReq.entrySet();
			for (Map.Entry<String, List<String>> entry : entrySet){
				JSONObject json = new JSONObject();
				json.put("sid", entry.getKey());
				JSONArray itemCg = new JSONArray(entry.getValue());
				json.put("cg", itemCg);
				ctCgArray.put(json);
			}
		}catch (JSONException e){
			Log.d("SyncChecksumRequest",e.getMessage());
		}

	}
}
