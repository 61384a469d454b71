/*
 * Two-way lookup stored as parallel lists, where a key and its value share one index. Lookups scan
 * the lists with equals.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.model.field;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("hiding")
public class ListBiMap<K, V> {

	private List<K> keys;

	private List<V> values;

	public ListBiMap() {
		keys = new ArrayList<K>();
		values = new ArrayList<V>();
	}

	/**
	 * A new pair is appended only when neither side exists yet. If the key exists and the value is
	 * unused, the value at the key's index is replaced, and the reverse applies for an existing
	 * value. If both already exist, nothing changes.
	 */
	public void put(K key, V value) {
		int kpos = keys.indexOf(key);
		int vpos = values.indexOf(value);
		if (kpos < 0 && vpos < 0) {
			keys.add(key);
			values.add(value);
		} else if (kpos >= 0) {
			if (vpos < 0) {
				values.set(kpos, value);
			}
		} else if (vpos >= 0) {
			if (kpos < 0) {
				keys.set(vpos, key);
			}
		}
	}

	public V get(K key) {
		int kpos = keys.indexOf(key);
		return kpos < 0 ? null : values.get(kpos);
	}

	public K getKey(V value) {
		int vpos = values.indexOf(value);
		return vpos < 0 ? null : keys.get(vpos);
	}

}
