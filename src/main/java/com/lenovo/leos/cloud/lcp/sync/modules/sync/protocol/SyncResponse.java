/*
 * Parses a sync response body in the constructor, throwing JSONException on malformed text, and
 * exposes its "result" code and "error" message.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.sync.protocol;

import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

public class SyncResponse extends JsonResult{
	
	protected JSONObject json2 = null;
	
	public SyncResponse(String bodyString) throws JSONException {
		json2 = new JSONObject(bodyString);
	}

	/**
	 * -1 only when there is no "result" key; optInt gives 0 for a non-numeric value.
	 */
	@Override
	public int getResult() {
		if(json2 != null && json2.has("result")){
			return json2.optInt("result");
		}
		return -1;
	}

	public void accept(ResultCallback visitor) {
		
	}
	
	public String getError(){
		if(json2 ==null){
			return null;
		}else{
		return json2.optString("error");
		}
	}

}
