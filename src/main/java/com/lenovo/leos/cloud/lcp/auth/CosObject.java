package com.lenovo.leos.cloud.lcp.auth;

import android.net.Uri;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * An object being uploaded: where it lives and the multipart upload it belongs to. Kept in the
 * upload's odometer so an upload can resume.
 */
public class CosObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bucket;
    private String key;
    private String location;
    private String uploadId;
    private TreeMap<String, String> callbackParams;

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }

    /**
     * The address the parts are written to.
     */
    public String getUrl() {
        return location;
    }

    public void setCallbackParams(Map<String, String> params) {
        this.callbackParams = new TreeMap<String, String>(params);
    }

    /**
     * The callback parameters as a URL query, or null when there are none.
     */
    public String getCallbackQuery() {
        if (callbackParams == null || callbackParams.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : callbackParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
        }
        return sb.toString();
    }
}
