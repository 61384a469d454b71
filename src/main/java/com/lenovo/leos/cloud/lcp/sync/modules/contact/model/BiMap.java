/*
 * Two-way map that keeps a forward HashMap and a backward HashMap in step, so a value can be found
 * from its key and a key from its value. Changes made through put and the two remove methods
 * update both maps together. copy and clone return a new instance whose two maps are HashMap
 * clones.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BiMap<K, V> implements Serializable, Cloneable {

    private Map<K, V> forward; // K to V

    private Map<V, K> backward; // V to k

    public BiMap() {
        forward = new HashMap<K, V>();
        backward = new HashMap<V, K>();
    }
    
    public Object clone() throws CloneNotSupportedException {
        return this.copy();
    }

    /**
     * Removing the old entry for this key and the old owner of this value first keeps the mapping
     * one-to-one. For example, put(1,"a") then put(2,"a") leaves only 2 mapped to "a".
     */
    public void put(K key, V value) {
        this.removeByKey(key);
        this.removeByValue(value);

        forward.put(key, value);
        backward.put(value, key);
    }

    public V get(K key) {
        return forward.get(key);
    }

    public K getKey(V value) {
        return backward.get(value);
    }

    public V removeByKey(K key) {
        V last = forward.remove(key);
        if (last != null) {
            backward.remove(last);
        }
        return last;
    }

    public K removeByValue(V value) {
        K last = backward.remove(value);
        if (last != null) {
            forward.remove(last);
        }
        return last;
    }

    /**
     * Counts the backward map. It matches the forward map as long as changes go through put and
     * the remove methods.
     */
    public int size() {
        return backward.size();
    }

    public void clear() {
        backward.clear();
        forward.clear();
    }

    /**
     * Returns the live forward map itself, so writing to it bypasses the backward map.
     */
    public Map<K, V> forwardMap() {
        return forward;
    }
    
    /**
     * Starts from Object.clone and then replaces both map fields with HashMap clones, so the
     * copy's entries can change independently while the keys and values themselves are shared. If
     * cloning fails, the exception is printed and null is returned.
     */
    public BiMap<K,V> copy() throws CloneNotSupportedException{
        BiMap<K,V> clonedObj = null;
        try{
            clonedObj = (BiMap<K, V>) super.clone();
            clonedObj.forward = (Map)((HashMap)this.forward).clone();
            clonedObj.backward = (Map)((HashMap)this.backward).clone();
        }catch(CloneNotSupportedException e){
            e.printStackTrace();
        }
        
        return clonedObj;
    }

}
