/*
 * Keeps a memory cache, ordered by least recent use, of each contact's photo and birthday text
 * keyed by id and bounded by an estimated byte total. put adds the entry's sizeOf estimate to
 * currentSize, then trimToLimit evicts the least recently accessed entries until the total fits
 * within maxSize. The constructor sets the limit to a tenth of the maximum heap.
 */
package com.lenovo.android.calendar.birthday.cache;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BirthdayInfoCache {
	/**
	 * The true argument makes iteration follow access order, so every get moves an entry to the
	 * end and the front holds the oldest.
	 */
	private Map<Long, BirthdayInfo> entries = Collections
			.synchronizedMap(new LinkedHashMap<Long, BirthdayInfo>(10, 1.5f,
					true));// Last argument true for LRU ordering
	/**
	 * Must always equal the sum of sizeOf over the stored values; put, trimToLimit and clear keep
	 * it in step.
	 */
	private long currentSize = 0;// current allocated size
	private long maxSize = 1000 * 1000;// max memory in bytes

	/**
	 * For example, a 256 MB maximum heap gives a limit of about 25.6 MB, replacing the 1,000,000
	 * default.
	 */
	public BirthdayInfoCache() {
		// use 10% of available heap size
		setMaxSize(Runtime.getRuntime().maxMemory() / 10);
	}

	public void setMaxSize(long new_limit) {
		maxSize = new_limit;
		Log.i(logTag, "MemoryCache will use up to " + maxSize / 1024. / 1024.
				+ "MB");
	}

	public BirthdayInfo get(long id) {
		BirthdayInfo birthdayInfo = null;
		
        try {
            // Returns null for an unknown id; a hit also counts as an access for eviction order.
            birthdayInfo = entries.containsKey(id)?
                    entries.get(id): null;
        } catch (NullPointerException ex) {
        }
        
		return birthdayInfo;
	}

	public void put(long id, BirthdayInfo BirthdayInfoToCache) {
		try {
			// Locks on the synchronizedMap wrapper, the same monitor its own methods use, so the
			// size bookkeeping and the eviction are atomic with respect to other map calls.
			synchronized (entries) {
				if (entries.containsKey(id))
					currentSize -= sizeOf(entries.get(id));
				entries.put(id, BirthdayInfoToCache);
				currentSize += sizeOf(BirthdayInfoToCache);
				trimToLimit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void trimToLimit() {
		Log.i(logTag, "cache size=" + currentSize + " length=" + entries.size());
		// Example: with a limit of 100 and a total of 130, removing an oldest entry of 20 leaves
		// 110, removing the next entry of 15 leaves 95, and the loop stops.
		if (currentSize > maxSize) {
			Iterator<Map.Entry<Long, BirthdayInfo>> iter = entries.entrySet().iterator();// least
			// recently
			// accessed
			// item
			// will
			// be
			// the
			// first
			// one
			// iterated
			while (iter.hasNext()) {
				Map.Entry<Long, BirthdayInfo> entry = iter.next();
				currentSize -= sizeOf(entry.getValue());
				iter.remove();
				if (currentSize <= maxSize)
					break;
			}
			Log.i(logTag, "Clean cache. New size " + entries.size());
		}
	}

	public void clear() {
		synchronized (entries) {
			entries.clear();
			currentSize = 0;
		}
	}

	/** provide the mem size when a bitmap is to cache. */
	long sizeOf(BirthdayInfo BirthdayInfoToCache) {

		if (BirthdayInfoToCache == null) {
			return 0;
		}
		// Bitmap bytes are rowBytes × height, so a 96×96 ARGB_8888 photo counts 384 × 96 = 36864.
		// The long cast keeps the product from overflowing int; text counts its default-charset
		// byte length.
		long photoSize = BirthdayInfoToCache.photo == null ? 0
				: (long) BirthdayInfoToCache.photo.getRowBytes()
						* BirthdayInfoToCache.photo.getHeight();
		long textSize = BirthdayInfoToCache.birthdayText == null ? 0
				: BirthdayInfoToCache.birthdayText.getBytes().length;
		return photoSize + textSize;
	}

	private String logTag = "MemoryCache";

	/**
	 * The class is inner and non-static, so instances are created through a cache instance, as in
	 * cache.new BirthdayInfo(...).
	 */
	public class BirthdayInfo {
		/* the photo get from local */
		public Bitmap photo;
		/* the birthday text get from local */
		public String birthdayText;

		public BirthdayInfo(Bitmap photo, String birthstr) {
			this.photo = photo;
			this.birthdayText = birthstr;
		}
	}
}
