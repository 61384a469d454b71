/*
 * Static sid-to-cid lookup shared across the process and backed by Hashtable, so each call is
 * synchronized; Hashtable rejects null, so putting or getting a null throws.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.mapping;

import java.util.Hashtable;
import java.util.Map;

public final class CidMapping {
    private static Map<Long, Long> pendingMappings = new Hashtable<Long, Long>();
    private static Map<Long, Long> cidBySid = new Hashtable<Long, Long>();

    public static void putMapping(Long sid, Long cid) {
        cidBySid.put(sid, cid);
    }

    public static Long getCidBySid(Long sid) {
        return cidBySid.get(sid);
    }

    public static void clearMappings() {
        pendingMappings.clear();
        cidBySid.clear();
    }
}
