/*
 * Builds the upload body for a batch of messages: device_id, pid and a "data" array with one
 * object per message. addSms serialises a message only when its id is not yet in the batch, and
 * adds the same message to smsList so that the list and the array stay in the same order.
 * clearData empties both, so an instance can carry several batches, and getSmsList tells the
 * caller which messages the current batch holds.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsUploadRequest {
	JSONObject json = null;
	List<SmsMessage> smsList;

	public SmsUploadRequest(String deviceId, String pid) {
		json = new JSONObject();
		smsList = new ArrayList<SmsMessage>();
		try {
			json.put("device_id", deviceId);
			json.put("pid", pid);
		} catch (JSONException e) {
			// 理论上不应该发写
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
	}

	@Override
	public String toString() {
		return json.toString();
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
	
	/**
	 * A linear scan of the batch, so adding n messages costs on the order of n squared
	 * comparisons; every element is an object because only addSms fills the array.
	 */
	private boolean containsClientId(JSONArray data, SmsMessage sms){
		for(int i = 0; i<data.length();i++){
			int id = data.optJSONObject(i).optInt("client_id");
			if(id == sms.getId()){
				return true;
			}
		}
		return false;
	}
	
	public void addSms(SmsMessage sms){
		try {

			JSONArray data = getData();
			// 按client_id去重
			if(!containsClientId(data,sms)){
				JSONObject item = new JSONObject();
				// The local message id is stored as client_id, which is what containsClientId
				// compares against.
				item.put("client_id", sms.getId());
				item.put("address", sms.getAddress());
				item.put("date", sms.getDate());
				item.put("status", sms.getStatus());
				item.put("type", sms.getType());
				item.put("subject", sms.getSubject());
				item.put("body", sms.getBody());
				item.put("service_center", sms.getServiceCenter());
				item.put("locked",sms.getLocked());
				item.put("read",sms.getRead());
				data.put(item);
				smsList.add(sms);
			}
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}

	public JSONArray getData() {
		JSONArray data = json.optJSONArray("data");
		if (data == null) {
			data = new JSONArray();
			try {
				json.put("data", data);
			} catch (JSONException e) {
				// 不应该发生
				throw new IllegalStateException("Unexcepted JSONException occured", e);
			}
		}
		return data;
	}

	public void clearData() {
		json.remove("data");
		// A new list is assigned rather than the old one being cleared, so a list returned earlier
		// by getSmsList keeps the previous batch.
		smsList=new ArrayList<SmsMessage>();
	}

	/**
	 * 返回结果集
	 * @return
	 */
	public List<SmsMessage> getSmsList() {
		return smsList;
	}

}
