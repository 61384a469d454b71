/*
 * Groups images into batches of at most 50 and runs each batch on one background thread, where the
 * batch is first uploaded and then checked against the server's "v4/backupcheck" endpoint. Each
 * batch becomes a CheckTask, a FutureTask kept in a list, so that takeResult can later find the
 * batch that holds a given image and block until that batch's map of checksum to "already on
 * server" flag is ready. With a single-thread executor, batches run one after another in
 * submission order. The cancelled flag is checked while the request is built and while the
 * response is parsed, and stops either with a CancelException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.upload;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkObserver;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TypedImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoFileHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.helper.PhotoUploader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupChecker {
	/**
	 * Every submitted batch is appended here and nothing in this class removes it, so findTask
	 * searches all batches submitted so far.
	 */
	private List<CheckTask> tasks = new ArrayList<BackupChecker.CheckTask>();

	/**
	 * Collects images until 50 are held or the input list ends, then flushPendingBatch hands them
	 * off as one batch.
	 */
	private List<ImageInfo> pendingImages = new ArrayList<ImageInfo>();

	private NetworkObserver networkExecutor;
	private PhotoUploader uploader;
	/**
	 * One worker thread, so uploads and checks of different batches never overlap and the shared
	 * uploader serves one batch at a time.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	private boolean cancelled = false;
	private HttpRequestMachine httpRequester;

	public BackupChecker(NetworkObserver networkExecutor) {
		if (networkExecutor == null)
			throw new IllegalArgumentException("networkExecutor is null");
		this.networkExecutor = networkExecutor;
		uploader = new PhotoUploader();
		httpRequester = new HttpRequestMachine();
	}

	/**
	 * Example: 120 images give batches of 50, 50 and 20; the final 20 are sent by the check after
	 * the loop.
	 */
	public void submitImages(List<ImageInfo> imageList)
			throws ServerException {
		for (ImageInfo imageInfo : imageList) {
			if (imageInfo instanceof TypedImageInfo) {
				List<ImageInfo> videoList = new ArrayList<ImageInfo>();
				submitBatch(videoList);
			}

			pendingImages.add(imageInfo);
			if (pendingImages.size() == 50) // backup 一次，
			{
				flushPendingBatch();
			}
		}

		if (pendingImages.size() > 0) {
			flushPendingBatch();
		}
	}

	/**
	 * The copy matters: the task keeps its own list, while pendingImages is cleared and reused for
	 * the next batch.
	 */
	private void flushPendingBatch() {
		submitBatch(new ArrayList<ImageInfo>(pendingImages));
		pendingImages.clear();
	}

	private void submitBatch(List<ImageInfo> videoList) {
		CheckTask future = new CheckTask(videoList);
		executor.submit(future);
		tasks.add(future);
	}

	/**
	 * Posts one checksum list through networkExecutor's retry wrapper and maps each returned
	 * origin to whether it exists. IO, JSON and cancel errors are only printed, so the caller gets
	 * an empty or partly filled map instead of an exception.
	 */
	public Map<String, Boolean> queryExistingImages(
			List<ImageInfo> uploadImageQueue)
			throws SyncException {
		final Map<String, Boolean> existImageMap = new HashMap<String, Boolean>();
		try {
			final JSONArray jsonArray = buildCheckRequest(uploadImageQueue);
			// If no image had a checksum, no request is sent and the map stays empty.
			if (jsonArray.length() > 0) {
				String url = "v4/backupcheck";
				final UriRoller uriRoller = PhotoFileHelper
						.createBuzzRoller(url);
				String respStr = (String) networkExecutor
						.runWithRetry(new NetworkObserver.Retryable() {

							@Override
							public Object call() throws IOException,
									CancelException,
									ServerException {
								return httpRequester.postText(uriRoller,
										jsonArray.toString());
							}
						});
				JSONObject json = new JSONObject(respStr);
				// Any result other than 0 leaves the map empty.
				if (json.getInt("result") == 0) {
					parseCheckResult(existImageMap, json);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (CancelException e) {
			e.printStackTrace();
		}
		return existImageMap;
	}

	/**
	 * Example: an item {"origin":"a1","value":1} stores a1 as true; value 0 or a missing value
	 * (optInt gives 0) stores false.
	 */
	private void parseCheckResult(final Map<String, Boolean> existImageMap,
			JSONObject json) throws CancelException {

		JSONArray itemJsonArray = json.optJSONArray("data");
		for (int i = 0; i < itemJsonArray.length(); i++) {
			if (isCancelled()) {
				throw new CancelException();
			}
			JSONObject itemJson = itemJsonArray.optJSONObject(i);
			String origin = itemJson.optString("origin");
			int value = itemJson.optInt("value");
			existImageMap.put(origin, value == 1);
		}
	}

	private JSONArray buildCheckRequest(List<ImageInfo> uploadImageQueue)
			throws CancelException {

		JSONArray jsonArray = new JSONArray();
		for (ImageInfo imageInfo : uploadImageQueue) {
			throwIfCancelled();
			JSONObject request = new JSONObject();
			// Images with a null or empty originalAdler are left out of the request, so they get
			// no entry in the result map.
			if (!TextUtils.isEmpty(imageInfo.originalAdler)) {
				try {
					request.put("origin", imageInfo.originalAdler);
					request.put("compressed", imageInfo.originalAdler);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(request);
			}
		}
		return jsonArray;
	}

	protected void throwIfCancelled() throws CancelException {
		if (isCancelled()) {
			throw new CancelException();
		}
	}

	private boolean isCancelled() {
		return this.cancelled;

	}

	/**
	 * The loop does not stop at the first match, so if an image sits in several batches, the last
	 * one submitted is returned; matching uses ImageInfo.equals through List.contains.
	 */
	public CheckTask findTask(ImageInfo info) {
		CheckTask curFuture = null;
		if (tasks != null && info != null) {
			Iterator<CheckTask> iterator = tasks.iterator();
			while (iterator.hasNext()) {
				CheckTask future = iterator.next();
				if (future != null && future.contains(info))
					curFuture = future;
			}
		}
		return curFuture;
	}

	/**
	 * Blocks until that batch has finished; every image of the batch gets its result. Returns null
	 * when no task holds the image or when the task failed.
	 */
	public synchronized Map<String, Boolean> takeResult(ImageInfo image) {
		Map<String, Boolean> result = null;
		CheckTask future = findTask(image);
		if (future != null) {
			try {
				// Because the method is synchronized, a second caller waits here until the first
				// caller's get returns, even if the two callers need different batches.
				result = future.get();
			} catch (CancellationException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * A future whose work is to upload its images and then query which of them the server holds;
	 * the images list is kept only so that contains can answer lookups.
	 */
	public class CheckTask extends FutureTask<Map<String, Boolean>> {
		private List<ImageInfo> images = new ArrayList<ImageInfo>();

		public CheckTask(final List<ImageInfo> infos) {
			super(new Callable<Map<String, Boolean>>() {
				public Map<String, Boolean> call() throws Exception {
					return runCheck();
				}

				public Map<String, Boolean> runCheck() throws Exception {
					// 上传
					uploader.setImages(infos);
					// The upload finishes before the existence check, so the check reflects this
					// batch's upload.
					uploader.upload();
					// 文件已存在验证
					Map<String, Boolean> result = queryExistingImages(infos);
					return result;
				}

			});
			this.images = infos;
		}

		public boolean contains(ImageInfo info) {
			return this.images.contains(info);
		}
	}
}
