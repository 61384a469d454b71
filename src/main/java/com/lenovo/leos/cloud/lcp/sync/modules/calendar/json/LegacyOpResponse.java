/*
 * Parses exactly as OpResponse does; only the type differs.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.json;

import org.json.JSONException;

public class LegacyOpResponse extends OpResponse{

	public LegacyOpResponse(String jsonResp) throws JSONException {
		super(jsonResp);
	}

}
