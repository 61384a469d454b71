/*
 * Parses a server reply into a list of conversations, each with address, count and body taken from
 * the "data" array. getConversations refills the same list instance on every call, so a list
 * returned earlier sees the new contents.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListResponse {
	JSONObject json=new JSONObject();
	
	private List<SmsConversation> conversations;
	
	public ConversationListResponse(String bodyString) {
		try {
			// A body that is not a JSON object makes construction fail with an
			// IllegalStateException.
			json=new JSONObject(bodyString);
		} catch (JSONException e) {
			//理论上不应该发写
			throw new IllegalStateException("Unexcepted JSONException occured",e);
		}
		conversations=ensureList();
	}
	
	private List<SmsConversation> ensureList(){
		if(conversations==null){
			conversations=new ArrayList<SmsConversation>();
		}
		return conversations;
	}

	public List<SmsConversation> getConversations() {
		conversations.clear();
		try {
			JSONArray data = getDataArray();
			int n = data.length();
			for (int i = 0; i < n; i++) {
				JSONObject item = data.getJSONObject(i);
				SmsConversation sms = new SmsConversation();

				sms.setAddress(item.optString("address"));
				sms.setCount(item.optInt("count"));
				// Unlike address and count, which default to "" and 0, a missing body throws and
				// aborts the whole parse.
				sms.setContent(item.getString("body"));
				conversations.add(sms);
			}
		} catch (JSONException e) {
			// 理论上总是成功的，除了服务器问题（被攻击/代码不够健壮）
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
		return conversations;
	}

	private JSONArray getDataArray() throws JSONException {
		JSONArray array = json.optJSONArray("data");
		// A missing "data" array yields an empty list rather than an error.
		if (array == null) {
			array = new JSONArray();
		}
		return array;
	}

}
