/*
 * Builds the JSON body for uploading call-log entries. It has a fixed header of device_id and pid
 * "-1", plus a "data" array that grows by one object per addCallLog call. toString gives the JSON
 * text and toBytes its UTF-8 encoding, so the body holds whatever was added before it is read.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.sync;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.model.CallLog;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogUploadRequest {

    JSONObject json = new JSONObject();

    public CallLogUploadRequest(String deviceId) {
        try {
            // A JSONException here is wrapped as IllegalArgumentException, the same way addCallLog
            // handles it.
            json.put("device_id", deviceId);
            json.put("pid", "-1");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }

    public byte[] toBytes() {
        String jstr = toString();
        try {
            // UTF-8 is a charset every Java platform must support, so the catch branch is not
            // expected to run.
            return jstr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil2.logError(e);
            throw new IllegalArgumentException(e);
        }
    }

    public void addCallLog(CallLog calllog) {
        try {
            JSONArray data = getOrCreateDataArray();
            JSONObject obj = new JSONObject();
            // client_id is sent from localId, not from the clientId field.
            obj.put("client_id", calllog.localId);
            // A null object value such as a null number or cachedName leaves that key out, because
            // org.json's put removes a key when given null.
            obj.put("number", calllog.number);
            obj.put("date", calllog.date);
            obj.put("cached_name", calllog.cachedName);
            obj.put("cached_number_label", calllog.cachedNumberLabel);
            obj.put("cached_number_type", calllog.cachedNumberType);
            obj.put("content_type", calllog.contentType);
            obj.put("default_sort_order", calllog.defaultSortOrder);
            obj.put("duration", calllog.duration);
            obj.put("is_read", calllog.isRead);
            obj.put("new", calllog.isNew);
            obj.put("type", calllog.type);
            obj.put("presentation", calllog.presentation);
            data.put(obj);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private JSONArray getOrCreateDataArray() throws JSONException {
        // Created lazily, so a request with no entries added serializes without any "data" key.
        JSONArray result = json.optJSONArray("data");
        if (result == null) {
            result = new JSONArray();
            json.put("data", result);
        }
        return result;
    }
}
