/*
 * Wraps a server reply that reports counts: result is -1 when the field is absent, while add_num,
 * update_num and update_time default to 0 through optInt and optLong. A body that is not a JSON
 * object fails in the constructor with an IllegalStateException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.backup.payload;

import org.json.JSONException;
import org.json.JSONObject;

public class CountResponse {
	
	JSONObject json=null;
	public CountResponse(String bodyString) {
		try
		{
			json=new JSONObject(bodyString);
		} catch (JSONException e)
		{
			// 理论上总是成功的，除了服务器问题（被攻击/代码不够健壮）
			throw new IllegalStateException("Unexcepted JSONException occured",e);
		}
	}

	public int getResult(){
		return json!=null && json.has("result")?json.optInt("result"):-1; 
	}
	
	public int getAddNum(){
		return json.optInt("add_num");
	}
	
	public int getUpdateNum(){
		return json.optInt("update_num");
	}
	
	public long getUpdateTime(){
		return json.optLong("update_time");
	}
}
