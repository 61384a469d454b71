/*
 * Parses one page of messages returned by the server. A null or empty body is treated as an empty
 * object, so getResult gives -1, the message list is empty and hasMore is false. getSmsList
 * refills the same list instance on each call from the "data" array, and hasMore reads the
 * "continue" flag that tells the caller whether to request another page.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsListResponse {

	JSONObject json;
	
	private List<SmsMessage> smsList;
	
	public SmsListResponse(String bodyString) {
		json=new JSONObject();
		// TextUtils.isEmpty is true for null as well as "", so neither reaches the JSON parser.
		if(!TextUtils.isEmpty(bodyString)){
			try {
				json=new JSONObject(bodyString);
			} catch (JSONException e) {
				//理论上不应该发写
				throw new IllegalStateException("Unexcepted JSONException occured",e);
			}
		}
		smsList=ensureList();
	}
	
	private List<SmsMessage> ensureList(){
		if(smsList==null){
			smsList=new ArrayList<SmsMessage>();
		}
		return smsList;
	}
	
	
	public int getResult(){
		return json!=null && json.has("result")?json.optInt("result"):-1; 
	}

	/**
	 * Each call clears the list and fills it again with the parsed messages.
	 */
	public List<SmsMessage> getSmsList() {
		smsList.clear();
		if (json != null) {
			try {
				JSONArray data = getDataArray();
				int n = data.length();
				for (int i = 0; i < n; i++) {
					// getJSONObject throws when an element is not an object, which ends the parse
					// with an IllegalStateException.
					JSONObject item = data.getJSONObject(i);
					SmsMessage sms = new SmsMessage();

					// The server's "sid" becomes the message id; read defaults to 1 when missing,
					// and every other field defaults to 0 or "".
					sms.setId(item.optInt("sid"));
					sms.setAddress(item.optString("address"));
					sms.setDate(item.optLong("date"));
					sms.setStatus(item.optInt("status"));
					sms.setType(item.optInt("type"));
					sms.setSubject(item.optString("subject"));
					sms.setBody(item.optString("body"));									
					sms.setServiceCenter(item.optString("service_center"));					
					sms.setLocked(item.optInt("locked"));
					sms.setRead(item.optInt("read", 1));
					smsList.add(sms);
				}
			} catch (JSONException e) {
				//理论上总是成功的，除了服务器问题（被攻击/代码不够健壮）
				throw new IllegalStateException("Unexcepted JSONException occured",e);
			}
		}
		return smsList;
	}

	public boolean hasMore() {
		return json!=null?json.optBoolean("continue",false):false;
	}
	
	private JSONArray getDataArray() throws JSONException{
		JSONArray array = json.optJSONArray("data");
		if(array==null){
			array=new JSONArray();
		}
		return array;
	}

	@Override
	public String toString() {
		return json == null ? super.toString() : json.toString();
	}
}
