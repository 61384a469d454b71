/*
 * Backs up local photos to cloud storage as one task. buildTrackType runs scanAndUpload, which
 * first opens the "gallery" bucket and reads the remaining cloud space through a retried call,
 * then reads images from imageRecorder in pages of at most 500 and hands each page to
 * isAbortedResult. That method queues one job per image on uploadExecutor. Each job takes
 * duplicate-check results from duplicateChecker, skips images whose checksum is already known,
 * validates the file, uploads it through a resumable pipe, and records checksums and album state.
 * The jobs share existImageMap, uploadingChecksums, cloudSpaceLeft and the counters, and
 * scanAndUpload waits for the executor before clearing the recorder and choosers.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.upload;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.util.Checksum;
import com.lenovo.leos.cloud.lcp.util.DelegatingTransferListener;
import com.lenovo.leos.cloud.lcp.util.DeviceUtil;
import com.lenovo.leos.cloud.lcp.util.ExternalStorage;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.util.TimeoutGuard;
import com.lenovo.leos.cloud.lcp.a.d.error.ErrorCodeMapper;
import com.lenovo.leos.cloud.lcp.task.api.ParamMap2;
import com.lenovo.leos.cloud.lcp.auth.UploadFuture;
import com.lenovo.leos.cloud.lcp.transfer.segment.FileOdometerStore;
import com.lenovo.leos.cloud.lcp.b.stream.FileDataSource;
import com.lenovo.leos.cloud.lcp.b.stream.FileInputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.PilotManager;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.NetworkObserver;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ModuleDirs;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ThreadPool;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpace;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.ChecksumDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.entity.PhotoChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.impl.TimelineAlbumQuery;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumKeyRegistry;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserRegistry;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MimeTypes;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoCacheLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoFileHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TypedImageInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ImageBatchUploadTask extends PhotoTask {
    private static final String TAG = "ImageBatchUploadTask";
    /**
     * Runs the per-image jobs queued by isAbortedResult; scanAndUpload calls shutdownAndWait on it
     * in its finally block, so no job outlives the scan.
     */
    private ThreadPool uploadExecutor = new ThreadPool(2);
    /**
     * Checksums of images a job has claimed for upload; it is only read and written inside the
     * synchronized checkAndMarkUploading, so two jobs holding the same checksum cannot both
     * upload.
     */
    private List<String> uploadingChecksums = new ArrayList<>();
    protected ChecksumDao photoDao;
    private BackupChecker duplicateChecker;
    /**
     * Bytes left in the cloud, read from UserSpace in isErrorResult, lowered by each upload that
     * parseResult counts as done, and compared against file length in validateImage.
     */
    private long cloudSpaceLeft;
    /**
     * The page currently being processed; it is replaced on every pass of the paging loop, and
     * isAbortedResult reads it from this field rather than taking it as a parameter.
     */
    private List<ImageInfo> images;

    public ImageBatchUploadTask() {
        super(SyncDataType.SyncDataCategory.PHOTO);
        dataStore = TimelineAlbumQuery.getInstance();
        photoDao = new ChecksumDao();
        duplicateChecker = new BackupChecker(observer);
        imageRecorder = PhotoCacheLoader.getInstance(0);
        // nextToken holds the directory of the ".break" odometer files that parseResult builds, so
        // it is created here before any upload needs it.
        nextToken = ModuleDirs.getModuleDir("Photo") + "backup" + File.separator;
        File breakfile = new File(nextToken);
        if (!breakfile.exists()) {
            breakfile.mkdirs();
        }
    }

    @Override
    protected void buildTrackType() throws JSONException, IOException, SyncException2,
            SyncException {
        long start = System.currentTimeMillis();
        try {
            scanAndUpload();
        } finally {
            // When no image was counted in any of the three counters, the run did nothing, and
            // result 110 is stored even if scanAndUpload threw.
            if (totalCount + successCount + failedCount == 0) {
                result = 110;
            }
            cleanupTempFiles();
            LogUtil2.logDebug(TAG, "startImageTask total cost:" + (System.currentTimeMillis() - start) + ",flow:"
                    + realFlow);
        }
    }


    private void scanAndUpload() throws IOException, JSONException, SyncException2,
            SyncException {
        // The bucket and space lookup runs through runWithRetry, so an IOException from
        // isErrorResult (such as the one thrown for result 699) is handed to the observer's retry
        // handling instead of leaving at once.
        observer.runWithRetry(new NetworkObserver.Retryable() {
            @Override
            public Object call() throws IOException, CancelException, ServerException {
                isErrorResult();
                return null;
            }
        });
        checkCancelled();

        images = new ArrayList<>(500);
        try {
            int imageCount = ChooserRegistry.countImages();
            // Example: 1200 images gives loop 3, with offsets 0, 500 and 1000 and limits 500, 500
            // and 200. For exactly 1000 images, loop is also 3, and the last pass asks for offset
            // 1000 with limit 0.
            if (imageCount > 500) {
                int loop = imageCount / 500 + 1;
                for (int i = 0; i < loop; i++) {
                    // When isCancelled() returns true, no further pages are queried.
                    if (isCancelled()) {
                        break;
                    }
                    int offset = i * 500;
                    int limit;
                    if (imageCount - offset > 500) {
                        limit = 500;
                    } else {
                        limit = imageCount - offset;
                    }
                    // Each page is fully queued on the executor by isAbortedResult before the next
                    // page is queried; the jobs of earlier pages may still be running.
                    images = queryImages(offset, limit);
                    isAbortedResult();
                }

            } else {
                images = queryImages(0, imageCount);
                isAbortedResult();
            }

        } finally {
            // Waits for all queued jobs before the recorder is cleared, because the jobs still
            // read images and choosers that the next two calls release.
            uploadExecutor.shutdownAndWait();
            imageRecorder.clearStore();
            releaseImageChoosers();
        }
    }

    protected List<ImageInfo> queryImages(int offset, int limit) throws IOException,
            SyncException2, JSONException, SyncException {
        List<ImageInfo> imageList = null;
        // Polls the recorder up to 300 times, sleeping one second after each short or null answer,
        // so a page gets about five minutes to become complete. An interrupt skips that sleep and
        // moves to the next attempt.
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
        // Only a list of exactly limit entries is accepted; anything else after the last attempt
        // ends the scan with SyncException2.
        if (imageList == null || imageList.size()!=limit) {
            throw new SyncException2("query imageList failed");
        }
        LogUtil2.logDebug("feier", " size " + imageList.size() + " limit " + limit);
        return imageList;
    }

    /**
     * Marks choosers with no images left as removed, then purges them from the registry in one
     * step after the loop, so the registry is not changed while it is being iterated.
     */
    private void releaseImageChoosers() {
        for (ImageChooser chooser : ChooserRegistry.getChoosers()) {
            if (chooser.getRemainingCount() == 0) {
                ChooserRegistry.markRemoved(chooser.getAlbumId());
            }
        }
        ChooserRegistry.purgeRemoved();
    }

    public void isAbortedResult() throws CancelException,
            ServerException {
        // One map per page, shared by all of that page's jobs, from checksum to "already in the
        // cloud"; it is synchronized because the executor's jobs write it concurrently.
        final Map<String, Boolean> existImageMap = java.util.Collections.synchronizedMap(new HashMap<String, Boolean>());
        // The whole page is given to duplicateChecker before any job is queued, so each job can
        // later call takeResult for its own image.
        duplicateChecker.submitImages(images);
        for (final ImageInfo image : images) {
            checkCancelled();
            // Once isRejectedResult reports true, the remaining images of the page are not queued;
            // jobs that were already queued still run.
            if (isRejectedResult()) {
                break;
            }
            uploadExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    // The cancel check is repeated inside the job because cancellation can happen
                    // between queuing and running.
                    if (!isCancelled()) {
                        updateImageProgress(image, 0.05F);
                        mergeChecksums(existImageMap, image);
                        processImage(existImageMap, image);
                    }

                }
            });

        }
    }

    /**
     * Returns true if another job already claimed this checksum; otherwise it records the claim
     * and returns false. Being synchronized makes the test and the add one atomic step.
     */
    private synchronized boolean checkAndMarkUploading(List<String> uploadingAdlerList,
            ImageInfo image) {
        boolean z;
        if (isAlreadyUploading(uploadingAdlerList, image)) {
            z = true;
        } else {
            uploadingAdlerList.add(getChecksumKey(image));
            z = false;
        }
        return z;
    }

    /**
     * Copies the checker's findings for this image into the page map; a null result adds nothing,
     * and the image then counts as not existing.
     */
    private void mergeChecksums(Map<String, Boolean> existImageMap, ImageInfo image) {
        Map<String, Boolean> checksumMap = duplicateChecker.takeResult(image);
        if (checksumMap != null) {
            existImageMap.putAll(checksumMap);
        }
    }

    private void processImage(Map<String, Boolean> existImageMap, ImageInfo image) {
        ImageChooser chooser = ChooserRegistry.findChooser(image);
        if (!isCancelled()) {
            // The upload branch is taken only when the checksum is not known to the cloud and no
            // other job has claimed it. Otherwise the image is treated as already backed up and
            // only its local state is updated.
            if (isNotExist(existImageMap, image) && !checkAndMarkUploading(uploadingChecksums, image)) {
                if (!validateImage(image)) {
                    // A validation failure counts as a failure only when the task has a total of
                    // exactly one image; in larger runs the image is marked as handled and its
                    // progress is set to complete.
                    if (totalCount == 1) {
                        incrementFailedCount();
                        updateProgress(image, -1.0F);

                    } else {
                        markImageUploaded(chooser, image);
                        updateProgress(image, 1.0F);
                    }

                } else {
                    if (uploadImage(image)) {
                        // After a successful upload, the same bookkeeping as for a duplicate runs,
                        // and the uploaded bytes in image.size (set by buildUploadEntity) are
                        // added to the flow.
                        updateImageTag(chooser, existImageMap, image);
                        addFlow(image.size);
                    } else {
                        // A failed upload during cancellation is not counted as failed.
                        if (!isCancelled()) {
                            LogUtil2.logError("image upload failed");
                            incrementFailedCount();
                            updateProgress(image, -1.0F);
                        }
                    }
                }
            } else {
                updateImageTag(chooser, existImageMap, image);
            }
        }
    }

    /**
     * Does nothing when the image has no chooser, so images outside any registered chooser are
     * never saved or recorded in an album.
     */
    private void markImageUploaded(ImageChooser chooser, ImageInfo image) {
        if (chooser != null) {
            chooser.updateSelection(image, true);
            recordAlbum(chooser.getAlbum(), image, true);
            saveImage(image);
        }
    }

    private boolean uploadImage(final ImageInfo image) {
        boolean success = false;
        try {
            // parseResult runs as a Retryable. Recoverable codes are rethrown as IOException so
            // runWithRetry can handle them; other codes are stored with setResult, and only 0
            // means success. Any exception that escapes the retries leaves success false.
            success = (Boolean)observer.runWithRetry(new NetworkObserver.Retryable() {
                @Override
                public Object call() throws IOException, CancelException, ServerException {
                    int result = parseResult(image);
                    if (ErrorCodeMapper.isRecoverableCode(result)) {
                        throw new IOException("Network error,result=" + result);
                    }
                    setResult(result);
                    return result == 0;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Shared by the duplicate path and the upload path. It counts the image as added, bumps the
     * album's excluded count, sets backupState 1, records the checksum so later images in the page
     * match it, and reports full progress.
     */
    private void updateImageTag(ImageChooser chooser, Map<String, Boolean> existImageMap,
            ImageInfo image) {
        long start = System.currentTimeMillis();
        incrementAddedCount();
        closeAlbum(chooser);
        image.backupState = 1;
        markImageUploaded(chooser, image);
        recordUploaded(existImageMap, image);
        Log.d("updateTag:", String.valueOf(System.currentTimeMillis() - start));
        updateProgress(image, 1.0F);
    }

    private String getChecksumKey(ImageInfo image) {
        return image.originalAdler;
    }

    /**
     * An image with an empty checksum is never reported as already uploading, so checksum-less
     * images are not blocked by this check.
     */
    private boolean isAlreadyUploading(List<String> uploadingAdlerList, ImageInfo image) {
        return !TextUtils.isEmpty(image.originalAdler)
                && uploadingAdlerList.contains(getChecksumKey(image));
    }

    /**
     * Synchronized because album counters are changed by several executor jobs at once.
     */
    private synchronized void closeAlbum(ImageChooser chooser) {
        if (chooser != null) {
            Album album = chooser.getAlbum();
            if (album != null) {
                album.incrementExcludedCount();

            }
        }
    }

    /**
     * Saves this image's checksum record, then flags every stored record with the same original
     * checksum as backed up. Putting the checksum in the page map makes later images with that
     * checksum in this page take the duplicate path.
     */
    private void recordUploaded(Map<String, Boolean> existImageMap, ImageInfo image) {
        saveImageRecord(image);

        if (image.originalAdler != null) {
            deleteRecordsByChecksum(image.originalAdler);
        }
        existImageMap.put(image.originalAdler, true);
    }


    private void saveImageRecord(ImageInfo imageInfo) {
        PhotoChecksum vo = new PhotoChecksum();
        // Records are keyed by PhotoFileHelper.buildImageSizeKey, the same key getOriginalChecksum
        // uses to skip recomputing the checksum on the next run.
        vo.uid = PhotoFileHelper.buildImageSizeKey(imageInfo);
        vo.originalAdler = imageInfo.originalAdler;
        vo.compressAdler = imageInfo.realAdler;
        photoDao.saveChecksum(vo);
    }

    private void deleteRecordsByChecksum(String adler) {
        List<PhotoChecksum> voList = photoDao.findByAdler(adler);
        for (PhotoChecksum vo : voList) {
            photoDao.setBackup(vo.uid, true);
        }
    }

    /**
     * Returns false only when the page map holds true for the checksum, and counts that case with
     * incrementFastCount; a missing entry or false means the image still needs an upload.
     */
    private boolean isNotExist(Map<String, Boolean> existImageMap,
            ImageInfo imageInfo) {
        boolean z = true;
        Boolean isExist = existImageMap.get(getChecksumKey(imageInfo));
        if (isExist != null && isExist) {
            incrementFastCount();
            if (isExist) {
                z = false;
            }
        }
        return z;
    }

    protected void isErrorResult() throws IOException, CancelException, ServerException {
        long start = System.currentTimeMillis();
        if (result == 699) {
            throw new IOException("Network error,result=" + getResult());
        }
        // The opened bucket is kept in listener, and parseResult uploads every image through it.
        listener = PilotManager.getInstance().openBucket("gallery");
        LogUtil2.logDebug(TAG, "prepareUpload createPilotApi cost:" + (System.currentTimeMillis() - start));
        // Index 1 of the space info is kept as the remaining cloud space used by validateImage and
        // parseResult.
        cloudSpaceLeft = UserSpace.getSpaceInfo()[1];
        LogUtil2.logDebug(TAG, "prepareUpload getCloudSize cost:" + (System.currentTimeMillis() - start));
    }

    /**
     * Returns 0 on success, 1 when isCancelled() is true before sending, otherwise the server
     * result. onFinish in the finally block runs on every path, including the early returns and
     * exceptions.
     */
    protected int parseResult(ImageInfo image) {
        LogUtil2.logMessage("image real upload");
        if(isCancelled()) {
            return 1;
        }
        long start = System.currentTimeMillis();
        // Created before the try block so that the finally block can always call onFinish on it,
        // including on the cancel return inside the try.
        DelegatingTransferListener transferListener = createTimeoutGuard(image);
        Bundle trace = new Bundle();
        try {
            LogUtil2.logMessage(image.cloudUrl + ", validate upload :" + (System.currentTimeMillis() - start));
            FileDataSource<ParamMap2> entity = buildUploadEntity(image);
            ParamMap2 metaInfo = entity.getMetaInfo();
            Map<String, String> callbackdata = metaInfo == null ? null : metaInfo.getParams();
            LogUtil2.logMessage(image.cloudUrl + ", prepare upload :" + (System.currentTimeMillis() - start));
            // The odometer file name combines a hash of the local path with the byte size, so a
            // later attempt for the same unchanged file finds the same break file, while a changed
            // size starts a new one.
            FileInputPipe inputPipe = new FileInputPipe(entity,
                    new FileOdometerStore(nextToken
                            + PhotoFileHelper.computeKeyHash(image.dataPath) + "." + image.size + ".break"));
            inputPipe.setListener(transferListener);
            if(isCancelled()) {
                return 1;
            }
            transferListener.onStart(trace);
            UploadFuture.TaskResult pilotResult = runPilot(listener.upload(inputPipe, callbackdata));
            LogUtil2.logMessage(image.mediaId + ", finish upload :" + (System.currentTimeMillis() - start));
            int result = parseResult(pilotResult);
            // Counts as done when the server reports capacity, or when the progress listener saw
            // the last byte and the result is not 11. In that case the image size is taken off
            // cloudSpaceLeft and 0 is returned, whatever the parsed result was.
            if (pilotResult.hasCapacity() || (((UploadProgressListener)transferListener.getDelegate()).isCompleted() && result != 11)) {
                cloudSpaceLeft -= image.size;
                return 0;
            } else {
                // For result 405 the album keys are registered again before the code is returned
                // to uploadImage.
                if(result == 405) {
                    AlbumKeyRegistry.registerKeys();
                }
                return result;
            }
        } finally {
            transferListener.onFinish(trace);
        }
    }

    protected DelegatingTransferListener createTimeoutGuard(ImageInfo image) {
        // Wraps the progress listener with a 60000 ms timeout guard; when the timeout fires,
        // cancelFutures is called, which makes the running upload return through its normal result
        // path.
        return new DelegatingTransferListener(new UploadProgressListener(image), 60000L, new TimeoutGuard.TimeoutListener() {
            @Override
            public void onTimeout(TimeoutGuard timeoutGuard) {
                cancelFutures();
            }
        });
    }

    @Override
    protected long getImageSize(ImageInfo info) {
        // Uses the length of the file at cloudUrl when that path is set and exists, and falls back
        // to the parent's size otherwise.
        if (info == null || TextUtils.isEmpty(info.cloudUrl)) {
            return super.getImageSize(info);
        }
        File tempFile = new File(info.cloudUrl);
        if (!tempFile.exists()) {
            return super.getImageSize(info);
        }
        return tempFile.length();
    }


    public FileDataSource<ParamMap2> buildUploadEntity(ImageInfo image) {
        File originalFile = new File(image.dataPath);
        // The original checksum comes from the stored record when one exists, so an image that was
        // seen before is not read again.
        String originalAdlerKey = getOriginalChecksum(image);
        File realFile = new File(image.cloudUrl);

        String realAdlerKey = getRealChecksum(image, originalAdlerKey);
        image.originalAdler = originalAdlerKey;
        image.realAdler = realAdlerKey;

        Log.d(TAG, "Upload image:" + image.dataPath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the header is read, so width and height are found without
        // allocating pixels.
        BitmapFactory.decodeFile(image.cloudUrl, options);
        int width = options.outWidth;
        int height = options.outHeight;

        FileDataSource<ParamMap2> entity = new FileDataSource<>(realFile,
                MimeTypes.getMimeType(image));
        ParamMap2 metaInfo = new ParamMap2();
        metaInfo.setParam("callback_albumid", albumId == null ? "0" : albumId);
        metaInfo.setParam("callback_deviceId", DeviceUtil.getDeviceId());
        metaInfo.setParam("callback_fromApp", "LeSync");
        metaInfo.setParam("callback_photo", originalFile.getName());
        metaInfo.setParam("callback_width", String.valueOf(width));
        metaInfo.setParam("callback_height", String.valueOf(height));
        metaInfo.setParam("callback_cacheKey", image.remoteId);
        metaInfo.setParam("callback_realAdlerKey", realAdlerKey);
        metaInfo.setParam("callback_originAdlerKey", originalAdlerKey);
        metaInfo.setParam("callback_mediatype", String.valueOf(image.getKind()));

        entity.setMetaInfo(metaInfo);
        // image.size is reset to the length of the file actually sent; parseResult uses it for the
        // break-file name and the space deduction.
        image.size = realFile.length();
        return entity;
    }

    private String getOriginalChecksum(ImageInfo image) {
        PhotoChecksum vo = photoDao.findByUid(PhotoFileHelper.buildImageSizeKey(image));
        return vo != null ? vo.originalAdler : computeFileChecksum(image.dataPath);
    }

    private String getRealChecksum(ImageInfo image, String originalAdlerKey) {
        String realAdlerKey = originalAdlerKey;
        // When processImage gets here after validateImage, cloudUrl equals dataPath, so the real
        // checksum reuses the original one without reading the file a second time.
        if (!image.dataPath.equals(image.cloudUrl)) {
            realAdlerKey = computeFileChecksum(image.cloudUrl);
        }
        return realAdlerKey;
    }

    private String computeFileChecksum(String srcPath) {
        return computeChecksum(new File(srcPath));
    }

    private String computeChecksum(File srcFile) {
        String adler;
        // A missing file gives an empty checksum rather than an exception; isAlreadyUploading then
        // never treats it as already claimed.
        if (srcFile == null || !srcFile.exists()) {
            adler = "";
        } else {
            adler = Checksum.fileChecksum(srcFile);
            Log.d(TAG, String.valueOf(adler));
            LogUtil2.logMessage(srcFile.getAbsolutePath() + ",size:" + srcFile.length() + ",adler:" + adler);
        }
        return adler;
    }

    /**
     * Returns true only after setting cloudUrl to dataPath. Otherwise it sets result 8 for an
     * empty or missing path, 11 when the file exceeds a positive cloudSpaceLeft, 12 when a plain
     * image exceeds 20971520 bytes (20 MiB), or 13 from isValidBitmap.
     */
    protected boolean validateImage(ImageInfo image) {
        boolean z = false;
        if (TextUtils.isEmpty(image.dataPath)) {
            LogUtil2.logError("upload image failed, path is empty:");
            setResult(8);
        } else {
            File file = new File(image.dataPath);
            if (!file.exists() || !file.isFile()) {
                LogUtil2.logError("upload image failed, file not exist:");
                setResult(8);

            } else if ((cloudSpaceLeft > 0)
                    && (file.length() > cloudSpaceLeft)) {
                setResult(11);
            } else {
                // TypedImageInfo entries skip both the size limit and the decode check.
                if (image instanceof TypedImageInfo) {
                    image.cloudUrl = image.dataPath;
                    z = true;
                } else {
                    if (file.length() > 20971520L) {
                        setResult(12);
                    } else {
                        image.cloudUrl = image.dataPath;
                        // GIF files are accepted without the bitmap bounds check.
                        if ("GIF".equals(PhotoFileHelper.detectImageFormat(file))) {
                            z = true;
                        } else {
                            z = isValidBitmap(image);
                        }
                    }
                }
            }
        }
        return z;
    }

    private boolean isValidBitmap(ImageInfo image) {
        boolean z = false;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(image.dataPath, options);
            // A header that could not be read leaves non-positive bounds, which gives result 13.
            // An Exception also gives 13, while an Error such as OutOfMemoryError lets the image
            // through.
            if (options.outWidth < 1 || options.outHeight < 1) {
                setResult(13);
            } else {
                z = true;
            }
        } catch (Exception e) {
            LogUtil2.logError(e);
            setResult(13);
        } catch (Error e2) {
            LogUtil2.logError(e2);
            z = true;
        }
        return z;
    }

    private void cleanupTempFiles() {
        File tmpDir = new File(ExternalStorage.getLegacyDownloadDirectory() + "/data/com.lenovo.leos.cloud.sync/images", "temp");
        // Files are deleted first because File.delete only removes a directory once it is empty.
        File[] files = tmpDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        if (tmpDir.exists()) {
            if (tmpDir.delete()) {
                Log.d(TAG, "delete tmp file success");
            }
        }
        // The last backup time is stored only when the run ended with result 0.
        if (result == 0) {
            Prefs.putLong("lastBackupPhotoDate", System.currentTimeMillis());

        }
    }

    @Override
    protected String getDefaultTrackType() {
        return "V1_PHOTO_BACKUP_DEFAULT_FINISH";
    }

    @Override
    protected void onPrepare() {
        // After at least one successful backup, the cached "user_space" value is emptied and
        // refreshed from UserSpace on a separate thread, so this method does not block on the
        // network.
        if (successCount > 0) {
            updateUserSpace();//图片有备份，更新用户空间的大小
        }
    }

    private void updateUserSpace() {
        Prefs.putString("user_space", "");
        new Thread(new Runnable() {
            @Override
            public void run() {
                UserSpace.getUserSpace();

            }
        }).start();
    }

    /**
     * Reports per-image upload progress. It sets completed once the transfer reaches the total,
     * which parseResult uses to decide success.
     */
    private class UploadProgressListener implements SyncListener {
        private ImageInfo image;
        private int  lastPercent = 0;
        public boolean completed = false;

        public UploadProgressListener(ImageInfo info) {
            this.image = info;
        }

        @Override
        public void onStart(Bundle bundle) {
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
            if (!isCancelled()) {
                if(current == total) {
                    completed = true;
                }
                // Example: 512 of 1024 bytes gives percent 50 and progress 0.495. Updates are sent
                // only when the whole percent rises, and are scaled by 0.99 so that 1.0 is left to
                // updateImageTag or processImage.
                int percent = (int)(1.0f * current / total * 100);
                if(lastPercent < percent) {
                    lastPercent = percent;
                    updateProgress(image, 0.99F * current / total);
                }
            }
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {
        }

        @Override
        public void onFinish(Bundle bundle) {

        }

        public boolean isCompleted() {
            return completed;
        }
    }
}
