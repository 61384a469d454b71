/*
 * Lazily created singleton around one static count that acquire raises and release lowers, never
 * below zero.
 */
package com.lenovo.leos.cloud.lcp.util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public final class UsageCounter {
	private static UsageCounter instance;
	private static final ReentrantLock lock = new ReentrantLock();
	private static AtomicInteger count = new AtomicInteger(0);

	private UsageCounter() {
	}

	public static UsageCounter getInstance() {
		synchronized (UsageCounter.class) {
			if (instance == null)
				instance = new UsageCounter();
		}
		return instance;
	}

	public void acquire() {
		try {
			lock.lock();
			count.incrementAndGet();
		} finally {
			lock.unlock();
		}
	}

	public void release() {
		try {
			lock.lock();
			// The check and the decrement both run under the lock, so concurrent releases cannot
			// push the count below zero.
			if (count.get() > 0)
				count.decrementAndGet();
		} finally {
			lock.unlock();
		}
	}
}
