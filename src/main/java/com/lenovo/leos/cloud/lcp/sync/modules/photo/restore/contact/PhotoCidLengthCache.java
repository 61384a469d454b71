/*
 * Holds five lookup maps between sids, cids, names and per-cid counts, with no logic of its own;
 * callers fill and read them through the getters. Each getter returns the map object itself, so a
 * change made through it is seen by every holder of the cache.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.restore.contact;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PhotoCidLengthCache {

    /**
     * One sid can map to several cids, while cidToSid holds one sid per cid.
     */
    private Map<String, Set<Integer>> sidToCids = new HashMap<String,Set<Integer>>();
    private Map<Integer, String> cidToSid = new HashMap<Integer,String>();
    private Map<Integer, Integer> cidToCount = new HashMap<Integer, Integer>();
    private Map<Integer, String> cidToName = new HashMap<Integer,String>();
    private Map<String, String> sidToName = new HashMap<String, String>();

    public Map<String, Set<Integer>> getSidToCids() {
        return sidToCids;
    }

    public Map<Integer, String> getCidToSid() {
        return cidToSid;
    }

    public Map<Integer, Integer> getCidToCount() {
        return cidToCount;
    }

    public Map<Integer, String> getCidToName() {
        return cidToName;
    }
    
    public Map<String, String> getSidToName() {
        return sidToName;
    }

    
}
