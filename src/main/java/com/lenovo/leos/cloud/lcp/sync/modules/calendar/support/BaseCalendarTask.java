/*
 * Provides the shared lifecycle for birthday calendar sync tasks. doWork checks that birthday sync
 * is available, loads the user's birthday cache and runs the subclass steps, then always flushes
 * and clears the cache and marks the task finished. Progress is reported on a single 0–100 scale
 * derived from the current step code. The request-sender methods forward HTTP calls to the
 * inherited task helpers, so step classes can send requests through this task.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.support;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.ProgressListener2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.tracking.RootCauseHolder;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayCache;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.cache.BirthdayCacheManager;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps.CalendarRequestSender;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;

import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;

public abstract class BaseCalendarTask extends AbstractSyncTask implements
		CalendarRequestSender {
	/**
	 * Receives the overall percentage; when it is null, progress is dropped.
	 */
	public ProgressListener2 progressListener4;
	private Lock progressLock = new ReentrantLock();
	/**
	 * Set by buildTrackType; false means the steps were skipped.
	 */
	protected boolean succeeded = true;

	@Override
	protected void doWork() throws SyncException, IOException {
		// Cleanup, the finish step and the timing log run in finally, so they happen even when
		// buildTrackType fails or a step throws.
		long t = System.currentTimeMillis();
		try {
			succeeded = buildTrackType();
			if (succeeded) {
				runSteps();
			}
		} finally {
			cleanup();
			notifyFinished();
			LogUtil2.logTagged("LcpCalendarTask",
					"===>同步生日提醒结束，耗时:" + (System.currentTimeMillis() - t) + "毫秒");
		}
	}

	/**
	 * A failure in flushToDatabase is only logged, so BirthdayCache is still cleared afterwards.
	 */
	private void cleanup() {
		try {
			BirthdayCacheManager.flushToDatabase(username);
		} catch (Exception e) {
			LogUtil2.logWarning(e);
		}
		BirthdayCache.clearAll();
	}

	protected abstract void runSteps() throws ServerException, CancelException,
			IOException, SyncException;

	/**
	 * Maps the progress of the current step to an overall percentage.
	 */
	@Override
	public boolean onProgress(int cur, int max, Bundle extra) {
		// Step 1001 covers 1–31, step 1002 covers 31–81 and step 1003 covers 81–91. For example,
		// cur 1 of max 2 during step 1002 gives 0.5 × 50 + 31 = 56. A max of 0 counts as no
		// progress, and unknown step codes report nothing.
		float f = max > 0 ? ((float) cur / max) : 0.0f;
		switch (step) {
		case 1:
			reportProgress(0);
			break;
		case 1001:
			reportProgress((int) (f * 30) + 1);
			break;
		case 1002:
			reportProgress((int) (f * 50) + 31);
			break;
		case 1003:
			reportProgress((int) (f * 10) + 81);
			break;
		case 1000:
			reportProgress(1);
			break;
		case 10000:
			reportProgress(100);
			break;
		}
		return false;
	}

	@Override
	protected void reportProgress(float percent) {
		if (progressListener4 != null) {
			// The lock makes listener calls from different threads run one at a time; the float
			// percent is truncated to an int out of 100.
			progressLock.lock();
			try {
				progressListener4.onProgress((int) percent, 100, null);
			} finally {
				progressLock.unlock();
			}
		}
	}

	public void setState(int step) {
		super.setStep(step);
		// Passing 0 of 1 reports the starting percentage of the new step's band.
		onProgress(0, 1, null);
	}

	protected boolean buildTrackType() {
		boolean ok = false;
		// Sets result to 1 and skips the steps when birthday sync is unavailable or the user's
		// cache fails to load; otherwise it moves to step 1 and returns true.
		if (!BirthdayUtils.isBirthdaySyncAvailable()) {
			result = 1;
		} else {
			try {
				BirthdayCacheManager.loadUser(username);
			} catch (Exception e) {
				result = 1;
				return ok;
			}
			getUsername();
			setStep(1);
			ok = true;
		}
		return ok;
	}

	protected void notifyFinished() {
		// Step 10000 is the code that onProgress maps to 100 percent.
		setStep(10000);
	}

	@Override
	public String sendRequest(UriRoller roller, org.apache.http.entity.mime.MultipartEntity entity) throws IOException {
		return sendEntity(roller, entity);
	}

	@Override
	public String postBytes(UriRoller uriRoller, byte[] data, boolean gzip)
			throws IOException {
		return postData(uriRoller, data, gzip);
	}

	@Override
	public HttpResponse execute(UriRoller roller) throws IOException {
		return fetchResponse(roller);
	}

	@Override
	public void reportTaskResult() {
		// Sends the track type, result, time cost and change count, together with the recorded
		// root-cause description, to the tracking service.
		String rootCause = RootCauseHolder.getRootDescription();
		LcpCore.getInstance()
				.getTrackService()
				.trackWithError(trackType, getResult(),
						(int) getTimeCost(), getChangeNumber(), "", rootCause);
	}
}
