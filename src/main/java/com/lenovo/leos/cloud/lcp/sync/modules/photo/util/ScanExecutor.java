/*
 * Runs ImageMetaUpdater.fillMeta for each submitted image on a pool of three threads, with
 * findInDb fixed at construction. submit and submitAll queue the work and recreate the pool if it
 * was shut down. shutdown blocks until the queued tasks finish or the wait is interrupted.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 本地媒体信息扫描执行器
 */
public class ScanExecutor {

	private ThreadPoolExecutor executor;
	/**
	 * The same unbounded queue is handed to every pool that ensureExecutor creates.
	 */
	private LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private boolean findInDb = true;

	public ScanExecutor(boolean findDB) {
		ensureExecutor();
		findInDb = findDB;
	}

	public ScanExecutor() {
		this(true);
	}

	public void submit(final ImageInfo info) {
		ensureExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				ImageMetaUpdater.fillMeta(info, findInDb);
			}
		});
	}

	private void ensureExecutor() {
		if(executor == null || executor.isShutdown()){
			executor = new ThreadPoolExecutor(3, 3, 1, TimeUnit.SECONDS, queue);
		}
	}

	public void submitAll(List<ImageInfo> lst) {
		if(lst != null){
			for (ImageInfo imageInfo : lst) {
				submit(imageInfo);
			}
		}
	}

	public void shutdown() {
		try {
			executor.shutdown();
			boolean done = false;
			// Waits one second at a time with no overall limit; an interrupt prints the stack
			// trace and returns.
			while (!done) {
				done = executor.awaitTermination(1, TimeUnit.SECONDS);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
