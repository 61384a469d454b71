/*
 * Base for photo sync tasks on top of AbstractSyncTask: it keeps success, fast and failed
 * counters, traffic totals and the partial progress of images in flight, and turns them into
 * percentage reports and progress bundles for the listener. prepare restores the album id and
 * earlier counts from problemResolver; doWork records the start time, starts network observation,
 * saves chooser settings and then calls the subclass's buildTrackType. trackIfNeeded stops
 * observation and reports 100 before the base tracking runs. Counter and progress methods are
 * synchronized on the task, so updates from different threads do not interleave.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.upload;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.auth.CosClient;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CountRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkStrategyUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserRegistry;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoCacheLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.helper.PhotoNetUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query2.AlbumMediaQuery;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.ChooserSyncer;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.tracking.logger.PhotoLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public abstract class PhotoTask extends AbstractSyncTask {
	protected long startTime;
	protected String resumeToken = "";
	protected String nextToken = "";
	protected AlbumMediaQuery dataStore;
	/**
	 * Maps a mediaId string to the fraction (0 to 1) done for images still in flight; an entry is
	 * removed when the image reaches 1 or -1.
	 */
	protected Map<String, Float> imageProgress = new HashMap<String, Float>();
	protected int fastCount;
	protected int failedCount;
	protected long realFlow;
	protected long gzipFlow;
	protected CosClient listener;
	protected int sizeLimit;
	protected Context appContext;
	private ChooserSyncer albumLogger;
	private PhotoLogger photoLogger;
	protected PhotoCacheLoader imageRecorder;
	protected String albumId;

	public PhotoTask(SyncDataType taskId) {
		super(taskId);
		appContext = ContextUtil.getContext();
		this.username = LsfWrapper.getUsername();
		albumLogger = new ChooserSyncer();
		photoLogger = new PhotoLogger();
	}

	@Override
	protected void doWork() throws SyncException, SyncException2, IOException {
		// Read by buildProgressBundle to compute costTime.
		startTime = System.currentTimeMillis();
		try {
			// Sends an initial report with no current image; getImageSize returns 0 for null.
			notifyCurrentImage(null, 0);
			observer.startListening(NetworkStrategyUtil.isEnabled(NetworkStrategyUtil.TYPE_SECOND));
			albumLogger.saveChoosers(ChooserRegistry.getChoosers());
			buildTrackType();
		} catch (JSONException e) {
			throw new SyncException(e);
		}
	}

	@Override
	protected void prepare() throws CancelException,
			IOException, JSONException {
		long start = System.currentTimeMillis();
		// Both values are cast straight to String and CountRecord, so a value of another type
		// throws ClassCastException.
		if (problemResolver != null) {
			Object objAlbumId = problemResolver.resolve(
					"PROBLEM_RESOVLER_ALBUM_ID", null);
			if (objAlbumId != null) {
				albumId = (String) objAlbumId;
			}
			Object objLastCount = problemResolver.resolve(
					"PROBLEM_RESOVLER_LAST_COUNT", null);
			if (objLastCount != null) {
				CountRecord lastCount = (CountRecord) objLastCount;
				totalCount = lastCount.getTotalCount();
				successCount = lastCount.getAddCount();
				realFlow = lastCount.getRealFlow();
			}
		}

		LogUtil2.logDebug("ImageTaskAdapter",
				"resolveData  cost:" + (System.currentTimeMillis() - start));
	}

	protected void recordAlbum(Album album,
			ImageInfo info, boolean isBackup) {
		if (album != null)
			albumLogger.updateImageChoice(album.albumId, info, isBackup);
	}

	/**
	 * The same amount is added to both totals.
	 */
	protected synchronized void addFlow(long flow) {
		gzipFlow += flow;
		realFlow += flow;
	}

	protected synchronized void incrementAddedCount() {
		successCount++;
	}

	protected synchronized void incrementFastCount() {
		fastCount++;
	}

	protected synchronized void incrementFailedCount() {
		failedCount++;
	}

	protected boolean shouldRetry(IOException e) {
		boolean result = PhotoNetUtils.canRetry(
				ContextUtil.getContext(), e);
		return result;
	}

	protected void updateProgress(ImageInfo info, float percent) {
		updateImageProgress(info, percent);

	}

	protected boolean isRejectedResult() {
		return result == 405 || result == 4;
	}

	/**
	 * Each image is worth 100/totalCount percent. Example: totalCount 4 gives 25 each; with
	 * successCount 1, failedCount 0 and one image at 0.5, progress is 25 + 12.5 = 37.5, reported
	 * as 37. At 1 or -1 the entry is dropped, so that image then counts only through successCount
	 * and failedCount.
	 */
	protected synchronized void updateImageProgress(ImageInfo info, float percent) {
		float singleHasDoneProgress = 100f / totalCount;
		String imageId = String.valueOf(info.mediaId);
		if (percent != 1 && percent != -1) // -1 是说明不是进度没上传成功
		{
			imageProgress.put(imageId, percent);
		} else {
			imageProgress.remove(imageId);
		}

		float totalProgress = 0;
		for (Float value : imageProgress.values()) {
			totalProgress += singleHasDoneProgress * value;
		}
		float progress = (successCount + failedCount) * singleHasDoneProgress
				+ totalProgress;
		// The int cast truncates, so the reported percent moves in whole steps.
		reportProgress((float) (int) progress);
		// A negative percent (the -1 failure marker) is passed on unchanged; other values are
		// scaled from a fraction to 0..100.
		if (percent < 0) {
			notifyCurrentImage(info, (int) percent);
		} else {
			notifyCurrentImage(info, (int) (percent * 100));
		}
	}

	@Override
	protected void trackIfNeeded() {
		NetworkStrategyUtil.setDisabled(NetworkStrategyUtil.TYPE_SECOND);
		observer.stopListening();
		// Removes the size limit once the run is ending.
		sizeLimit = Integer.MAX_VALUE;
		reportProgress(100f);
		// Subclass hook, empty here, run after the final 100 report and before base tracking.
		onPrepare();
		super.trackIfNeeded();
	}

	protected void onPrepare() {
	}

	@Override
	public Bundle buildProgressBundle() {
		// Adds counters, traffic totals and the time elapsed since startTime to the base bundle.
		Bundle bundle = super.buildProgressBundle();
		bundle.putInt("result", result);
		bundle.putInt("countOfTotal", totalCount);
		bundle.putInt("countOfAdd", successCount);
		bundle.putInt("countOfFailed", failedCount);
		bundle.putInt("countOfFast", fastCount);
		bundle.putLong("gzip_flow", gzipFlow);
		bundle.putLong("real_flow", realFlow);
		bundle.putLong("costTime", System.currentTimeMillis() - startTime);
		return bundle;
	}

	protected synchronized void notifyCurrentImage(ImageInfo info,
			int percent) {
		Bundle bundle = buildProgressBundle();
		bundle.putSerializable("currentImage", info);
		bundle.putLong("currentImageSize", getImageSize(info));

		// Without a listener the bundle is built and then dropped.
		if (progressListener != null) {
			progressListener.onProgress(percent, 100L, bundle);
		}
	}

	protected long getImageSize(ImageInfo info) {
		return info == null ? 0 : info.size;
	}

	/**
	 * The check is on the current result, not the new one: once result is 11, or once it is 12, 13
	 * or 8 while totalCount is above 1, later results are ignored. Example: totalCount 3 and
	 * result 12, then setResult(0) changes nothing.
	 */
	@Override
	public void setResult(int result) {
		if (!isAbortedResult()
				&& !(totalCount > 1 && isErrorResult()))
			super.setResult(result);
	}

	protected abstract void buildTrackType() throws CancelException,
			JSONException, IOException, ServerException, SyncException, SyncException2;

	protected void saveImage(ImageInfo info) {
		imageRecorder.removeImage(info);
	}

	private boolean isAbortedResult() {
		return result == 11;
	}

	private boolean isErrorResult() {
		return result == 12 || result == 13 || result == 8;
	}

	@Override
	protected boolean shouldTrack() {
		return true;
	}

	/**
	 * Only successfully added images count as changes.
	 */
	@Override
	protected int getChangeNumber() {
		return successCount;
	}
	
}
