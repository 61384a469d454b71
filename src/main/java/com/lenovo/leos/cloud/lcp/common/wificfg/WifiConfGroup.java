package com.lenovo.leos.cloud.lcp.common.wificfg;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One block of a wpa_supplicant file, e.g. network={...}: its name and its properties in file
 * order, values as written (quoted strings keep their quotes).
 */
public class WifiConfGroup {
    private final String name;
    private final Map<String, String> props = new LinkedHashMap<String, String>();

    public WifiConfGroup(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String get(String key) {
        return props.get(key);
    }

    public void put(String key, String value) {
        props.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(name).append("={\n");
        for (Map.Entry<String, String> p : props.entrySet()) {
            out.append('\t').append(p.getKey()).append('=').append(p.getValue()).append('\n');
        }
        return out.append("}\n\n").toString();
    }
}
