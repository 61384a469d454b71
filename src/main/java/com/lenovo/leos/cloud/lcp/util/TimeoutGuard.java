/*
 * Detects inactivity. Once started, its own thread keeps comparing the current time with the last
 * touch(); when the gap exceeds timeoutMillis, it logs, calls the TimeoutListener once and ends.
 * Callers keep it alive with touch() and stop it with cancel(). The shared fields are volatile
 * because the caller's thread writes them and the guard thread reads them.
 */
package com.lenovo.leos.cloud.lcp.util;

import android.util.Log;

public final class TimeoutGuard implements Runnable {

	private volatile long lastActivity;

	private volatile Thread guardThread;

	private final String name;

	private volatile boolean running = true;

	private volatile long timeoutMillis;

	private volatile TimeoutListener timeoutListener;

	public TimeoutGuard(final String name) {
		this.name = name;
	}

	/**
	 * Touching first keeps the first check from comparing against a zero timestamp. After cancel,
	 * guardThread is cleared but running stays false, so a later start() creates a thread that
	 * exits at once.
	 */
	public synchronized void start() {
		if (this.guardThread == null) {
			touch();
			this.guardThread = new Thread(this);
			this.guardThread.start();
		}
	}

	public synchronized void cancel() {
		this.running = false;
		this.guardThread = null;
	}

	// touch this to prevent time out
	public void touch() {
		this.lastActivity = System.currentTimeMillis();
	}

	@Override
	public void run() {
		// Spins, yielding between checks; with timeoutMillis left at 0, the timeout fires as soon
		// as one millisecond passes. Listener exceptions are caught and logged, so the loop still
		// exits.
		while (running) {
			long diffActivity = System.currentTimeMillis() - this.lastActivity;
			if (diffActivity > timeoutMillis) {
				LogUtil2.logDebug("TimeoutGuard", "TimeoutGard-" + this.name
						+ " : timeout ocurrs.timeoutListener.warning="
						+ timeoutListener);
				if(timeoutListener != null) {
					try {
						this.timeoutListener.onTimeout(this);
					} catch (Exception e) {
						Log.e("TimeoutGuard", " timeoutListener.warning Exception ", e);
					}
				}
				break;
			}
			Thread.yield();
		}
	}

	public void setTimeoutMillis(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public void setTimeoutListener(TimeoutListener listener) {
		this.timeoutListener = listener;
	}

	public interface TimeoutListener {
		void onTimeout(TimeoutGuard guard);
	}
}
