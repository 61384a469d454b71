/*
 * Builds the JSON body of a sync request: a device id, an optional "mc" merge flag, and arrays of
 * groups ("cg"), contacts ("ct") and portraits ("pt") that the add methods append to. Each factory
 * creates one array up front, so it shows up empty in toString() even when nothing is added. The
 * other arrays are created by the first matching add. A JSONException is printed and swallowed, so
 * callers get no failure signal from it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRequest extends com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult{
	//{"device_id":"abc", "mc":false, "cg":[{"cid":123, "sid":456, "n":"a"}], "ct":[{"cid":123, "sid":456, "crc":"1", "adler":"0"}], "pt":[{"sid":456, "len":1024}]}
	
	JSONObject json3 = new JSONObject();
	
	/**
	 * Leaves "mc" unset, unlike createMerge, which sets it to true.
	 */
	public SyncRequest(String deviceId){
		putDeviceId(deviceId);
	}
	private SyncRequest(String deviceId, boolean isMerge){
		putDeviceId(deviceId);
		setMerge(isMerge);
	}
	/**
	 * Creates the empty "cg" array so a request with no groups still sends one.
	 */
	public static SyncRequest create(String deviceId){
		SyncRequest request = new SyncRequest(deviceId);
		request.getGroups();
		return request;
	}
	/**
	 * Sets "mc" to true and creates the empty "ct" array.
	 */
	public static SyncRequest createMerge(String deviceId){
		SyncRequest request = new SyncRequest(deviceId, true);
		request.ensureContacts();
		return request;
	}
	/**
	 * 仅仅包括头像信息
	 */
	public static SyncRequest createPortraits(String deviceId){
		SyncRequest request = new SyncRequest(deviceId);
		request.ensurePortraits();
		return request;
	}
	
	public void setMerge(boolean isMerge){
		try {
			json3.put("mc", isMerge);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void putDeviceId(String deviceId){
		try {
			json3.put("device_id", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The sid is sent as a number only when it is non-empty and all digits; "456" becomes 456,
	 * while "" or "g1" leaves "sid" out.
	 */
	public void addGroup(int cid, String sid, String title){
		try {
			JSONArray groups = getOrCreateGroups();
			JSONObject group = new JSONObject();
			group.put("cid", cid);
			if(!TextUtils.isEmpty(sid) && TextUtils.isDigitsOnly(sid)){
			long serverId = Long.valueOf(sid);
			group.put("sid", serverId);
			}
			group.put("n", title);
			groups.put(group);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any non-null sid is parsed with Long.valueOf. A non-numeric one throws before contacts.put,
	 * and the catch drops that contact, although "ct" has already been created.
	 */
	public void addContact(int cid, String sid, String adler, String crc){
		try {
			JSONArray contacts = getOrCreateContacts();
			JSONObject contact = new JSONObject();
			contact.put("cid", cid);
			if(sid!=null){
			contact.put("sid", Long.valueOf(sid));
			}
			contact.put("crc", crc);
			contact.put("adler", adler);
			contacts.put(contact);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Serializes the body built so far, so it can be called between adds.
	 */
	@Override
	public String toString(){
		return json3.toString();
	}
	
	
	/**
	 * Used by create(); a JSONException turns into a null return.
	 */
	private JSONArray getGroups() {
		JSONArray arr;
		try {
			arr = getOrCreateGroups();
		} catch (JSONException e) {
			e.printStackTrace();
			arr = null;
		}
		return arr;
	}
	
	/**
	 * Reuses an existing "cg" array, so repeated adds append to the same list; the contact and
	 * portrait versions work the same way.
	 */
	private JSONArray getOrCreateGroups() throws JSONException {
		JSONArray arr = json3.optJSONArray("cg");
		if(arr==null){
			arr = new JSONArray();
			json3.put("cg", arr);
		}
		return arr;
	}
	private void ensureContacts(){
		try {
			getOrCreateContacts();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private JSONArray getOrCreateContacts() throws JSONException {
		JSONArray arr = json3.optJSONArray("ct");
		if(arr==null){
			arr = new JSONArray();
			json3.put("ct", arr);
		}
		return arr;
	}
	
	/**
	 * The sid is parsed to a long before the entry is built; e.g. "456" with length 1024 adds
	 * {"sid":456,"len":1024}.
	 */
	public void addPortrait(String sid, int length){
		try {
			long s = Long.valueOf(sid);
			JSONArray arr = getOrCreatePortraits();
			JSONObject po = new JSONObject();
			po.put("sid", s);
			po.put("len", length);
			arr.put(po );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void ensurePortraits(){
		try {
			getOrCreatePortraits();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private JSONArray getOrCreatePortraits() throws JSONException {
		JSONArray arr = json3.optJSONArray("pt");
		if(arr==null){
			arr = new JSONArray();
			json3.put("pt", arr);
		}
		return arr;
	}
	
}
