/*
 * Runs submitted tasks on one shared cached thread pool that starts threads on demand.
 */
package com.lenovo.leos.cloud.lcp.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
	private static ExecutorService executor = Executors.newCachedThreadPool();

	public static void execute(Runnable runnable) {
		executor.execute(runnable);
	}
}
