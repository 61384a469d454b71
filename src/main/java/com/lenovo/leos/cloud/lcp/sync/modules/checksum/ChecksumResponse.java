/*
 * Parses a server reply into a JSON object and keeps its optional "nfs_pt" and "object_key" arrays
 * for the getters, which return null when a key is absent; toString returns the parsed object's
 * text.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.checksum;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.contacts.JsonResult;

public class ChecksumResponse extends JsonResult {
	private JSONObject json4;
	private JSONArray nfsPt;
	private JSONArray objectKey;
	public ChecksumResponse(String json) throws SyncException {
		try {
			this.json4 = new JSONObject(json);
			int result = json4.getInt("result");
			// Any nonzero result code fails and carries the whole reply text; a missing or
			// non-integer "result" fails through the JSONException path instead.
			if(result != 0) {
				throw new SyncException(json);
			}
			nfsPt = json4.optJSONArray("nfs_pt");
			objectKey = json4.optJSONArray("object_key");
		} catch (JSONException e) {
			throw new SyncException(e);
		}
	}
	@Override
    public String toString() {
    	return json4.toString();
    }
	public JSONArray getNfsPt() {
		return nfsPt;
	}
	public JSONArray getObjectKey() {
		return objectKey;
	}

}
