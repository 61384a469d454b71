/*
 * Builds the checksum request body as a JSON object whose "data" array holds one entry per item
 * with its sid and time; callers append with addItem, and the JsonPayload base serializes root.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.backup.task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumRequest extends JsonPayload {

    JSONObject root;
    JSONArray dataArray;
    
    public ChecksumRequest() {
        root = new JSONObject();

    }

    /**
     * A null sid or time leaves that key out of the entry; the entry itself is still appended.
     */
    public void addItem(Long sid, Long time) throws JSONException {
        dataArray = getDataArray();
        JSONObject dataJson = new JSONObject();
        if (sid != null) {
            dataJson.put("sid", sid);
        }
        if (time != null) {
            dataJson.put("time", time);
        }
        dataArray.put(dataJson);
    }

    /**
     * Looks up "data" on root on each call and creates and attaches it only when it is missing, so
     * repeated calls share one array inside root.
     */
    public JSONArray getDataArray() throws JSONException {
        dataArray = root.optJSONArray("data");
        if (dataArray == null) {
            dataArray = new JSONArray();
            root.put("data", dataArray);
        }
        return dataArray;
    }

    @Override
    protected Object getJson() {
        return root;
    }

}
