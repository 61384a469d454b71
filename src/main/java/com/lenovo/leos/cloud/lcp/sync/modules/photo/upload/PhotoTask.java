package com.lenovo.leos.cloud.lcp.sync.modules.photo.upload;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.app.ContextProvider;
import com.lenovo.leos.cloud.lcp.base.callback.TaskListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.DataException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.AccountUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.BaseSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CountRecord;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkStrategyUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.helper.AlbumChooserHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.helper.ImageRecorder;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.helper.PhotoNetUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.AlbumQuery;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.tracking.logger.AlbumLogger;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.tracking.logger.PhotoLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public abstract class PhotoTask extends BaseSyncTask {
	protected long startTime;
	protected String resumeToken = "";
	protected String nextToken = "";
	protected AlbumQuery albumQuery;
	protected Map<String, Float> imageProgress = new HashMap<String, Float>();
	protected int fastCount;
	protected int failedCount;
	protected long realFlow;
	protected long gzipFlow;
	protected TaskListener listener;
	protected int sizeLimit;
	protected Context appContext;
	private AlbumLogger albumLogger;
	private PhotoLogger photoLogger;
	protected ImageRecorder imageRecorder;
	protected String albumId;

	public PhotoTask(SyncDataType taskId) {
		super(taskId);
		appContext = ContextProvider.getContext();
		this.username = AccountUtil.getUserName();
		albumLogger = new AlbumLogger();
		photoLogger = new PhotoLogger();
	}

	@Override
	protected void doWork() throws DataException, IOException, SyncException {
		startTime = System.currentTimeMillis();
		try {
			notifyCurrentImage(null, 0);
			// Paired with setDisabled and stopListening in trackIfNeeded.
			observer.startListening(NetworkStrategyUtil.setEnabled(NetworkStrategyUtil.TYPE_SECOND));
			albumLogger.saveChoosers(AlbumChooserHelper.getChoosers());
			buildTrackType();
		} catch (JSONException e) {
			throw new DataException(e);
		}
	}

	@Override
	protected void prepare() throws UserCancelException,
			IOException, JSONException {
		long start = System.currentTimeMillis();
		if (problemResolver != null) {
			// These keys must match, spelling included, the ones the resolver stored. On resume,
			// albumId and the counts are restored.
			Object objAlbumId = problemResolver.getValue(
					"PROBLEM_RESOVLER_ALBUM_ID", null);
			if (objAlbumId != null) {
				albumId = (String) objAlbumId;
			}
			Object objLastCount = problemResolver.getValue(
					"PROBLEM_RESOVLER_LAST_COUNT", null);
			if (objLastCount != null) {
				CountRecord lastCount = (CountRecord) objLastCount;
				// Only total, added and real flow carry over. failedCount and fastCount start
				// again from zero.
				totalCount = lastCount.getTotalCount();
				successCount = lastCount.getAddCount();
				realFlow = lastCount.getRealFlow();
			}
		}

		LogUtil.debug("ImageTaskAdapter",
				"resolveData  cost:" + (System.currentTimeMillis() - start));
	}

	protected void recordAlbum(Album album,
			ImageInfo info, boolean isBackup) {
		if (album != null)
			albumLogger.record(album.albumId, info, isBackup);
	}

	protected synchronized void addFlow(long flow) {
		gzipFlow += flow;
		// realFlow may already include the amount restored in prepare; gzipFlow starts from zero.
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
				ContextProvider.getContext(), e);
		return result;
	}

	protected void updateProgress(ImageInfo info, float percent) {
		updateImageProgress(info, percent);

	}

	protected boolean isRejectedResult() {
		return result == 405 || result == 4;
	}

	protected synchronized void updateImageProgress(ImageInfo info, float percent) {
		// Each image is worth 100/totalCount points. With 4 images, 1 done and one half uploaded:
		// 1*25 + 25*0.5 = 37.5, reported as 37.
		float singleHasDoneProgress = 100f / totalCount;
		String imageId = String.valueOf(info.mediaId);
		// A finished (1) or failed (-1) image leaves the in-flight map, because it is then counted
		// through successCount or failedCount and must not be counted twice.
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
		reportProgress((float) (int) progress);
		// Negative values are passed on unchanged. A fraction is scaled to 0–100, so 0.42 becomes
		// 42.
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
		// Progress is forced to 100 before the base class tracks.
		sizeLimit = Integer.MAX_VALUE;
		reportProgress(100f);
		onPrepare();
		super.trackIfNeeded();
	}

	protected void onPrepare() {
	}

	@Override
	public Bundle buildProgressBundle() {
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

	/**
	 * Synchronized because it is called from updateImageProgress and from doWork.
	 */
	protected synchronized void notifyCurrentImage(ImageInfo info,
			int percent) {
		Bundle bundle = buildProgressBundle();
		bundle.putSerializable("currentImage", info);
		// info can be null, as in the first call from doWork; the size is then 0.
		bundle.putLong("currentImageSize", getImageSize(info));

		if (progressListener != null) {
			progressListener.onProgress(percent, 100L, bundle);
		}
	}

	protected long getImageSize(ImageInfo info) {
		return info == null ? 0 : info.size;
	}

	@Override
	public void setResult(int result) {
		// This checks the current result, not the new one. Once it is 11, or once it is 12, 13 or
		// 8 with more than one image in total, later results are ignored and the first one sticks.
		if (!isAbortedResult()
				&& !(totalCount > 1 && isErrorResult()))
			super.setResult(result);
	}

	protected abstract void buildTrackType() throws UserCancelException,
			JSONException, IOException, BusinessException, SyncException, DataException;

	protected void saveImage(ImageInfo info) {
		imageRecorder.save(info);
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

	@Override
	protected int getChangeNumber() {
		return successCount;
	}
	
}
