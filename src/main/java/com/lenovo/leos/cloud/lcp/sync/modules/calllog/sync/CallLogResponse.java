/*
 * Turns a server JSON reply into a result code and a list of CallLog entries read from its "data"
 * array. The constructor parses the whole string up front and creates the list, so parseCallLogs
 * only walks the array and appends.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.model.CallLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogResponse {
    JSONObject json = null;

    private List<CallLog> callLogs;

    public CallLogResponse(String jsonStr) {
        try {
            // Malformed JSON is rethrown unchecked as IllegalStateException, so no partly built
            // object reaches the caller.
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
        callLogs = ensureCallLogList();
    }

    private List<CallLog> ensureCallLogList() {
        if (callLogs == null) {
            callLogs = new ArrayList<CallLog>();
        }
        return callLogs;
    }

    public int getResult() {
        // Returns -1 when the reply has no "result" key. A present but non-numeric value yields
        // optInt's default of 0.
        return (json == null || !json.has("result")) ? -1 : json.optInt("result");
    }

    /**
     * Each call appends to the same list it returns, so a second call adds every entry again.
     * Missing keys become "" or 0. An element that is not an object ends the loop, and the entries
     * read so far are kept.
     */
    public List<CallLog> parseCallLogs() {
        try {
            JSONArray data = getDataArray();
            // A missing or non-array "data" comes back as null here and so gives an empty list.
            int len = data == null ? 0 : data.length();
            for (int i = 0; i < len; i++) {
                JSONObject jObj = data.getJSONObject(i);
                CallLog calllog = new CallLog();

                calllog.number = jObj.optString("number");
                calllog.date = jObj.optLong("date");
                calllog.type = jObj.optInt("type");
                calllog.duration = jObj.optLong("duration");
                calllog.isNew = jObj.optInt("new");
                calllog.isRead = jObj.optInt("is_read");
                calllog.presentation = jObj.optInt("presentation");

                callLogs.add(calllog);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return callLogs;
    }

    private JSONArray getDataArray() throws JSONException {
        return json.optJSONArray("data");
    }
}
