package com.lenovo.lps.reaper.sdk.api;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the maker's analytics SDK's event parameters: numbered custom parameters and
 * named extra ones.
 */
public class ParamMap {

    private final Map<Integer, String[]> params = new TreeMap<Integer, String[]>();
    private final Map<String, String> extraParams = new HashMap<String, String>();

    public void put(int index, String name, String value) {
        params.put(index, new String[] { name, value });
    }

    public void putExtra(String name, String value) {
        extraParams.put(name, value);
    }

    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, String[]> e : params.entrySet()) {
            sb.append(e.getKey()).append(':').append(e.getValue()[0]).append('=').append(e.getValue()[1]).append(' ');
        }
        return sb.append(extraParams).toString();
    }
}
