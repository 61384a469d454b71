package com.lenovo.leos.cloud.lcp.tracking;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the tracking tasks one after another on a background thread.
 */
class TaskPool {
	private static final TaskPool INSTANCE = new TaskPool();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	static TaskPool getInstance() {
		return INSTANCE;
	}

	void execute(Runnable task) {
		executor.execute(task);
	}
}
