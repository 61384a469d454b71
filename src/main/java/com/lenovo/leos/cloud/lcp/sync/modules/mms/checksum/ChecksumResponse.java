/*
 * Wraps a checksum reply parsed from JSON and exposes its result code and its s_add, c_add and
 * diff arrays. A reply that is not valid JSON throws IllegalStateException in the constructor.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.checksum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumResponse extends JsonPayload{
	JSONObject body = null ;

	public ChecksumResponse(String bodyString) {
		super();
		try {
			body = new JSONObject(bodyString);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",e);
		}
	}
	
	public int getResult(){
		// -1 when the key is absent; optInt gives 0 for a value that is not numeric.
		return body != null && body.has("result") ? body.optInt("result") : -1 ;
	}
	
	@Override
	public byte[] toBytes() {
		// Returns null rather than encoded bytes.
		return null;
	}

	public boolean hasServerAdds() {
		JSONArray sadd =  body.optJSONArray("s_add");
		return sadd != null && sadd.length() > 0;
	}

	/**
	 * The has methods are true only for a present, non-empty array. The getters return null when
	 * the key is absent.
	 */
	public boolean hasClientAdds() {
		JSONArray cadd =  body.optJSONArray("c_add");
		return cadd != null && cadd.length() > 0;
	}

	public boolean hasDiffs() {
		JSONArray diff =  body.optJSONArray("diff");
		return diff != null && diff.length() > 0;
	}


	public JSONArray getServerAdds(){
		return body.optJSONArray("s_add");
	}

	public JSONArray getClientAdds(){
		return body.optJSONArray("c_add");
	}

	public JSONArray getDiffs(){
		return body.optJSONArray("diff");
	}

}
