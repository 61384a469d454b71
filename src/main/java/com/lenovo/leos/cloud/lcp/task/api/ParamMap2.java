package com.lenovo.leos.cloud.lcp.task.api;

import com.lenovo.leos.cloud.lcp.b.stream.MetaInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The named values an upload carries to the server beside the file (the callback fields).
 */
public class ParamMap2 implements MetaInfo {
    private final Map<String, String> params = new HashMap<String, String>();

    public void setParam(String name, String value) {
        params.put(name, value);
    }

    public Map<String, String> getParams() {
        return params;
    }
}
