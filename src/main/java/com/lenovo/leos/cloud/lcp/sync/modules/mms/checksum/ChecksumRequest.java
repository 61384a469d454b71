/*
 * Builds the JSON body of checksum and changelocked requests, shaped as
 * {"device_id":…,"pid":…,"data":[{"address":…,"date":…,"type":…,"locked":…}]}. addEntity appends
 * items to data, setData replaces the whole array, and the inherited toBytes encodes toString as
 * UTF-8.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.checksum;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumRequest extends JsonPayload {
	JSONObject body;

	public ChecksumRequest(String deviceId,String pid) {
		body = new JSONObject();
		try {
			body.put("device_id", deviceId);
			body.put("pid", pid);
			// A JSONException here is only logged, which leaves a partly filled body.
			getData();//ensure data exists
		} catch (JSONException e) {
		    Log.e("ChecksumRequest", "Unexcepted JSONException ocurr!", e);
		}
	}
	
	public void addEntity(RequestMmsEntity entity) throws JSONException {
		JSONObject oneData = new JSONObject();
		oneData.put("address",entity.getAddress() );
		oneData.put("date",entity.getDate() );
		oneData.put("type",entity.getType() );
		oneData.put("locked",entity.getLocked() );
		JSONArray data = getData();
		data.put(oneData);
	}


	public void setData(JSONArray data) throws JSONException{
	 body.put("data", data);
	}
	
	@Override
	public String toString() {
		return body.toString();
	}



	/**
	 * Creates an empty data array on first use and stores it, so later calls append to the same
	 * array.
	 */
	private JSONArray getData() throws JSONException {
		JSONArray data =  body.optJSONArray("data");
		if(data == null){
			data = new JSONArray();
			body.put("data", data);
		}
		return data;
	}
}
