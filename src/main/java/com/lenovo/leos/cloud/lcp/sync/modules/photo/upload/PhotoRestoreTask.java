/*
 * Restores cloud photos from the "gallery" bucket into the download Photo directory.
 * buildTrackType sets the download client and calls runRestore, which fetches image descriptions
 * from imageRecorder in pages of up to 500 and queues each one on a two-thread pool. Each worker,
 * through restoreImage, either finds an existing local copy or downloads the file with retries
 * through parseResult, then updates counters, progress, album choosers and the checksum table. The
 * result code, counters and choosers are shared by both worker threads. runRestore's finally block
 * waits for the pool, purges finished choosers and clears the image store.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.upload;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.auth.CosClient;
import com.lenovo.leos.cloud.lcp.auth.UploadFuture;
import com.lenovo.leos.cloud.lcp.transfer.pipe.FileOutputPipe;
import com.lenovo.leos.cloud.lcp.transfer.segment.FileOdometerStore;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.a.d.error.ErrorCodeMapper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkObserver;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ModuleDirs;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkChecker;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ThreadPool;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.impl.NormalAlbumQuery;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.entity.PhotoChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.ChecksumDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserRegistry;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MediaScanner;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoCacheLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoFileHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PhotoRestoreTask extends PhotoTask {

	/**
	 * Holds the current page of at most 500 entries; runRestore replaces it on each pass before
	 * submitImageTasks iterates it.
	 */
	private List<ImageInfo> imageList;
	private ChecksumDao imageDao;
	private String currentUserName;
	/**
	 * Two threads, so restoreImage and everything it calls can run for two images at once;
	 * runRestore waits for them in its finally block.
	 */
	private ThreadPool executor = new ThreadPool(2);

	public PhotoRestoreTask() {
		super(SyncDataType.SyncDataKind.PHOTO);
		// Directory that receives restored photos; buildTargetFile, hasLocalCopy and parseResult
		// all resolve names inside it.
		resumeToken = ExternalStorage.getDownloadDirectory() + "/Photo/";
		imageList = new ArrayList<ImageInfo>();
		dataStore = NormalAlbumQuery.getInstance();
		imageDao = new ChecksumDao();
		imageRecorder = PhotoCacheLoader.getInstance(1);
		currentUserName = AppIdentity.getHostId();
		// Directory for the .break files that parseResult creates, one per target path and size;
		// it is created here if absent.
		nextToken = ModuleDirs.getModuleDir("Photo") + "restore" + File.separator;
		File breakfile = new File(nextToken);
		if (!breakfile.exists()) {
			breakfile.mkdirs();
		}
	}

	@Override
	protected void buildTrackType() throws JSONException, IOException, SyncException {
		isAbortedResult();
		// Must be set before runRestore, because parseResult downloads through
		// listener.downloadToPipe.
		listener = CosClient.forBucket("gallery");
		runRestore();
	}

	private void isAbortedResult() {
		File photoRootPath = new File(resumeToken);
		photoRootPath.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName().toLowerCase();
				return !name.contains(".tmp");
			}
		});
		photoRootPath.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File arg0, String arg1) {
				return false;
			}
		});
	}

	@Override
	protected void onPrepare() {
		isErrorResult();
	}

	private void isErrorResult() {
		MediaScanner scanner = new MediaScanner(context);
		// Runs a MediaScanner over the restore directory before the restore starts.
		scanner.scanFile(new File(resumeToken));
	}

	/**
	 * Cancellation is checked before each image. Once isRejectedResult() is true, the rest of this
	 * batch is not submitted. Each queued task re-checks isCancelled() when it runs, because the
	 * state may change while it waits.
	 */
	private void submitImageTasks() throws SyncException {
		if (imageList != null) {
			for (final ImageInfo imageInfo : imageList) {
				checkCancelled();
				if (!isRejectedResult()) {
                    // The chooser is looked up on the submitting thread and captured, so the
                    // worker uses the chooser that matched when the image was queued.
                    final ImageChooser chooser = ChooserRegistry.findChooser(imageInfo);
					executor.submit(new Runnable() {
						@Override
						public void run() {
							if (!isCancelled()) {
								restoreImage(chooser,imageInfo);
							}
						}
					});
				} else {
					return;
				}
			}
		}
	}

	/**
	 * Runs on a worker thread. Progress goes 0 → 1 on success or 0 → -1 on failure. A plain false
	 * result counts as a failure only while isCancelled() is false.
	 */
	private void restoreImage(ImageChooser chooser, ImageInfo imageInfo) {
		updateProgress(imageInfo, 0f);
		boolean success = false;
		try {
			success = processImage(imageInfo);
			if (success) {
				addFlow(imageInfo.size);
				incrementAddedCount();
				updateProgress(imageInfo, 1f);
                // Album bookkeeping runs only when a chooser matched; recordImageVo and the
                // checksum marking below run for every successful image.
                if (chooser != null) {
                    chooser.updateSelection(imageInfo, false);
                    recordAlbum(chooser.getAlbum(), imageInfo, false);
                    releaseAlbum(chooser.getAlbum());
                    saveImage(imageInfo);
                }
                recordImageVo(imageInfo);


				// Either checksum may be null; each non-null one flags every stored row with that
				// adler value as backed up.
				if (imageInfo.originalAdler != null) {
					markDownloaded(imageInfo.originalAdler);
				}
				if (imageInfo.realAdler != null) {
					markDownloaded(imageInfo.realAdler);
				}

			} else if (!isCancelled()) {
				incrementFailedCount();
				updateProgress(imageInfo, -1f);
			}
		} catch (IOException ioe) {
			// shouldRetry covers out-of-space errors and FileNotFoundException; these set result
			// 11 without counting a failure.
			if (shouldRetry(ioe)) {
				setResult(11);
			} else if (ioe instanceof FileNotFoundException) {
				setResult(8);
				if (totalCount == 1) {
					incrementFailedCount();
				}
			} else {
				setResult(-2);
				incrementFailedCount();
			}
			LogUtil2.logError(ioe);
			updateProgress(imageInfo, -1f);
		} catch (SyncException e) {
			setResult(-2);
			incrementFailedCount();
			LogUtil2.logError(e);
			updateProgress(imageInfo, -1f);
		} catch (JSONException e) {
			setResult(-2);
			incrementFailedCount();
			LogUtil2.logError(e);
			updateProgress(imageInfo, -1f);
		}
	}


    /**
     * Synchronized on the task because both worker threads reach this after a successful restore.
     */
    private synchronized void releaseAlbum(Album album) {
        if (album != null) {
            album.incrementExcludedCount();
        }
    }



	private void markDownloaded(String adler) {
		// Several stored rows can share one adler value, and each is flagged.
		List<PhotoChecksum> voList = imageDao.findByAdler(adler);
		for (PhotoChecksum vo : voList) {
			imageDao.setBackup(vo.uid, true);
		}
	}

	private void recordImageVo(ImageInfo imageInfo) {
		PhotoChecksum vo = new PhotoChecksum();
		String filePath = PhotoFileHelper.sanitizeFileName(imageInfo.originalName);
		File targetFile = buildTargetFile(imageInfo, filePath);
		// The key combines the mediaId-suffixed target path with the image size, the same path
		// that hasLocalCopy checks.
		vo.uid = PhotoFileHelper.buildSizedCacheKey(targetFile.getAbsolutePath(), String.valueOf(imageInfo.size));
		vo.originalAdler = imageInfo.originalAdler;
		vo.compressAdler = imageInfo.realAdler;

		imageDao.saveChecksum(vo);
	}


	@Override
	protected boolean shouldRetry(IOException e) {
		return PhotoFileHelper.isOutOfSpaceError(context, e) || e instanceof FileNotFoundException;
	}

	@SuppressWarnings("unchecked")
	private void runRestore() throws JSONException, IOException, SyncException {
		reportProgress(5f);
		try {
			// Paging example: 1200 images give loop = 1200 / 500 + 1 = 3, with offsets 0, 500 and
			// 1000 and limits 500, 500 and 200; counts of 500 or fewer use one query.
			final int imageCount = ChooserRegistry.countImages();
			if (imageCount > 500) {
				int loop = imageCount / 500 + 1;
				for (int i = 0; i < loop; i++) {
					if (isCancelled()) {
						break;
					} else {
						checkCancelled();
					}
					final int offset = 500 * i;
					final int curOffset = offset;
					final int limit = (imageCount - offset) > 500 ? 500 : (imageCount - offset);
					// Each page query goes through observer.runWithRetry; the page's tasks are
					// queued before the next page is fetched.
					imageList = (List<ImageInfo>) observer.runWithRetry(new NetworkObserver.Retryable() {
						@Override
						public Object call() throws IOException, SyncException, JSONException {
							return queryImages(curOffset, limit);
						}
					});
					submitImageTasks();
				}
			} else {
				imageList = (List<ImageInfo>) observer.runWithRetry(new NetworkObserver.Retryable() {
					@Override
					public Object call() throws IOException, SyncException, JSONException {
						return queryImages(0, imageCount);
					}
				});
				submitImageTasks();
			}
		} finally {
			// Runs even after cancellation or an exception, so queued downloads finish before
			// choosers are purged and the image store is cleared.
			executor.shutdownAndWait();
			cleanupChoosers();
			imageRecorder.clearStore();
		}
	}

	protected List<ImageInfo> queryImages(int offset, int limit) throws IOException, SyncException, JSONException {
		List<ImageInfo> imageList = null;
		// Polls up to 300 times with a one-second sleep until imageRecorder returns exactly limit
		// entries; a short or null list after that ends in SyncException.
		for (int i = 0; i < 300; i++) {
			checkCancelled();
			try {
				imageList = imageRecorder.getImages(offset, limit);
				if (imageList != null && imageList.size() == limit) {
					break;
				}
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (imageList == null || imageList.size() != limit) {
			throw new SyncException("query imageList failed");
		}
		return imageList;
	}

	@Override
	protected String getDefaultTrackType() {
		return "V1_PHOTO_RESTORE_DEFAULT_FINISH";
	}


	private void cleanupChoosers() {
		// Choosers with nothing left are only marked inside the loop; purgeRemoved deletes them
		// all after the iteration.
		for (ImageChooser chooser : ChooserRegistry.getChoosers()) {
			if (chooser.getRemainingCount() == 0) {
				ChooserRegistry.markRemoved(chooser.getAlbumId());
			}
		}
		ChooserRegistry.purgeRemoved();
	}

	private boolean processImage(final ImageInfo imageInfo) throws IOException, SyncException, JSONException {
		final boolean ret;
		// An existing mediaId-suffixed file counts as restored without a download, and
		// incrementFastCount records it.
		if (hasLocalCopy(context, imageInfo, currentUserName)) {
			throttleProgress(imageInfo);
			incrementFastCount();
			ret = true;
		} else {
			ret = downloadWithRetry(imageInfo);
		}
		return ret;

	}

	private boolean downloadWithRetry(final ImageInfo imageInfo) throws IOException, SyncException, JSONException {
		return (Boolean) observer.runWithRetry(new NetworkObserver.Retryable() {
			@Override
			public Object call() throws CancelException, ServerException, IOException {
				boolean success = parseResult(imageInfo);
				// A failed download whose result code is recoverable is rethrown as an
				// IOException, so runWithRetry handles it like a network failure instead of
				// receiving false.
				if (!success && ErrorCodeMapper.isRecoverableCode(PhotoRestoreTask.this.getResult())) {
					throw new IOException("Network error,result=" + PhotoRestoreTask.this.getResult());
				}
				return success;
			}
		});
	}

	private boolean hasLocalCopy(Context context, ImageInfo imageInfo, String userName) {
		File dir = new File(resumeToken);
		// The directory is created when missing; if creation fails the image is treated as not
		// present.
		if (dir.exists() || dir.mkdirs()) {
			String filePath = PhotoFileHelper.sanitizeFileName(imageInfo.originalName);
			File targetFile = buildTargetFile(imageInfo, filePath);
			return targetFile.exists();
		}
		return false;
	}


	public boolean parseResult(final ImageInfo imageInfo) throws CancelException, FileNotFoundException {
		boolean isDownloadOK;
		checkCancelled();
		final File dir = new File(resumeToken);
		final long availableSize = ExternalStorage.getAvailableKb(dir);
		// Not enough space sets result 11 and returns false without touching the network.
		if (!hasEnoughSpace(imageInfo, availableSize)) {
			setResult(11);
			isDownloadOK = false;
			return isDownloadOK;
		}
		if (!dir.exists() && !dir.mkdirs()) {
			throw new FileNotFoundException("创建图片下载文件失败");
		}
		String filePath = PhotoFileHelper.sanitizeFileName(imageInfo.originalName);

		File targetFile = buildTargetFile(imageInfo, filePath);
		// When the mediaId-suffixed name is already taken, the current time in milliseconds is
		// appended to the sanitized name instead.
		if (targetFile.exists()) {
			filePath = appendSuffix(filePath,String.valueOf(System.currentTimeMillis()));
			targetFile = new File(new File(resumeToken), filePath);
		}
		// The breakpoint file name is built from a hash of the target's absolute path plus the
		// image size, so a repeated download to the same path and size reuses the same .break
		// file.
		FileOdometerStore fileBaseBreakpointSupport = new FileOdometerStore(nextToken + PhotoFileHelper.computeKeyHash(targetFile.getAbsolutePath()) + "." + imageInfo.size + ".break");
		FileOutputPipe fileOutputPipe = new FileOutputPipe(imageInfo.thumbPath, imageInfo.size, targetFile.getAbsolutePath(), fileBaseBreakpointSupport, new SyncListener() {
			private int lastPercent = 0;

			@Override
			public void onSubProgress(long completedBytes, long totalBytes, Bundle result) {
				// Reports only when the whole percent rises, and scales by 0.99 so that 1.0 comes
				// only from restoreImage on success; for example, 512 of 1024 bytes gives 50
				// percent and progress 0.495.
				int percent = (int) ((completedBytes * 1.0F / totalBytes) * 100);
				if (lastPercent < percent) {
					lastPercent = percent;
					double progress = completedBytes * 1.0F / (float) totalBytes;
					progress = 0.99F * progress;
					updateProgress(imageInfo, (float) progress);
				}
			}

			@Override
			public void onFinish(Bundle result) {
			}

			@Override
			public void onProgress(long completedBytes, long totalBytes, Bundle result) {

			}

			@Override
			public void onStart(Bundle result) {

			}

		});
		// Cancellation is checked again after setup so no request is started for a cancelled task.
		if (isCancelled()) {
			isDownloadOK = false;
			return isDownloadOK;
		}
		UploadFuture.TaskResult taskResult = runPilot(listener.downloadToPipe(fileOutputPipe));

		isDownloadOK = false;
		// On this branch the file length must equal imageInfo.size; a mismatch deletes the file
		// and throws, and restoreImage maps the exception through shouldRetry.
		if (taskResult.hasCapacity()) {
			imageInfo.cloudUrl = targetFile.getAbsolutePath();
			isDownloadOK = checkFileSize(targetFile.length(), imageInfo.size);
			if (isDownloadOK) {
				setResult(0);
			} else {
				targetFile.delete();
				throw new FileNotFoundException("下载的图片文件大小不一致");
			}
		} else {
			// Otherwise the result code comes from the task result passed to the overloaded
			// parseResult.
			setResult(parseResult(taskResult));
		}
		// Any partial file left by a failed download is deleted, so a later hasLocalCopy never
		// mistakes it for a restored image.
		if (!isDownloadOK && targetFile != null && targetFile.exists()) {
			targetFile.delete();
		}
		return isDownloadOK;
	}


	private boolean checkFileSize(long realSize, long cloudImageSize) {
		boolean isDownloadOK = true;
		// On a size mismatch the result is 13 when the server is reachable and 699 when it is not.
		if (realSize != cloudImageSize) {
			isDownloadOK = false;
			LogUtil2.logDebug("ImageBatchDownloadTask", "Real file size:" + realSize + " cloud image size:" + cloudImageSize);
			if (NetworkChecker.isServerReachable()) {
				result = 13;
			} else {
				result = 699;
			}
		}
		return isDownloadOK;
	}

	// availableSize is given in kilobytes
	private boolean hasEnoughSpace(ImageInfo imageInfo, long availableSize) {
		// Example: 100 KB available is 102400 bytes, so an image of exactly 102400 bytes is
		// refused because the test is strict.
		return availableSize * 1024 > imageInfo.size;
	}

	private String appendSuffix(String filePath, String suffix) {
		// Looks for the last occurrence of the character with code 46 and inserts "-" plus the
		// suffix before it; with none found the suffix goes at the end, so "IMG" and "42" give
		// "IMG-42".
		int dotPos = filePath.lastIndexOf(46);
		if (dotPos >= 0) {
			return filePath.substring(0, dotPos) + "-" + suffix + filePath.substring(dotPos);
		} else {
			return filePath + "-" + suffix;
		}
	}

	private void throttleProgress(ImageInfo imageInfo) {
		// Shows progress for a file that is already on disk in two steps, 0.33 and then 0.99,
		// about 250 ms apart, without downloading anything.
		updateProgress(imageInfo, 0.33f);
		try {
			Thread.sleep(250);
			updateProgress(imageInfo, 0.99f);
			Thread.sleep(250);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private File buildTargetFile(ImageInfo imageInfo, String filePath) {
		// Appending the mediaId keeps two cloud images with the same original name from mapping to
		// one local file.
		return new File(new File(resumeToken), appendSuffix(filePath, String.valueOf(imageInfo.mediaId)));
	}



}
