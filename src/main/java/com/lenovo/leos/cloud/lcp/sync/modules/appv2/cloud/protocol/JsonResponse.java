/*
 * Base for server replies: it parses the body text into the json field once, in the constructor,
 * and subclasses then read from that field.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponse {
    protected JSONObject json = null;

    public JsonResponse(String bodyString) {
        try {
            this.json = new JSONObject(bodyString);
        } catch (JSONException e) {
            // Malformed text becomes an unchecked IllegalStateException, so constructing a
            // response declares no checked exception.
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
}
