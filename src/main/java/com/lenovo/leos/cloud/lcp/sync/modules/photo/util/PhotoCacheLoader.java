/*
 * Collects the images the registered choosers select, reading each album in pages through an
 * AlbumMediaQuery, and stages them in an ImageDbStore for paged reads. startLoad collects on a
 * background thread and offers each batch of up to 50 to the listener, if one is set, before
 * storing it. getImages reads pages back; after a failed load it either re-queries the albums or
 * restarts the load and rethrows. One shared instance is kept and rebuilt on reset or a change of
 * album type.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import android.database.sqlite.SQLiteException;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkChecker;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query2.AlbumMediaQuery;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.impl.NormalAlbumQuery;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.impl.TimelineAlbumQuery;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.query.ImageDbStore;
import com.lenovo.leos.cloud.lcp.a.d.error.ErrorCodeMapper;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 图片缓存器
 */
public class PhotoCacheLoader {

    private int albumType;
    private AlbumMediaQuery mediaSource;
    private ImageDbStore store;
    /**
     * Built once per instance from copy() of each registered chooser, so later registry changes
     * reach a loader only when getInstance builds a new one.
     */
    private List<ImageChooser> choosers;

    private Thread loadThread;
    /**
     * startLoad resets errorCode but not this field, so getImages can still rethrow the error
     * after restarting.
     */
    private Exception loadError;

    private static PhotoCacheLoader instance;
    private BatchListener listener;
    protected int errorCode;

    /**
     * volatile because the load thread may assign a new list that other threads then read.
     */
    private volatile List<Long> pendingIds = new ArrayList<>();

    private Map<Long, ImageInfo> imageCache = new HashMap<Long, ImageInfo>();
    private int lastOffset;

    private PhotoCacheLoader(int albumType) {
        this.albumType = albumType;
        mediaSource = createMediaSource(albumType);
        store = new ImageDbStore();
        choosers = loadChoosers();
    }

    private List<ImageChooser> loadChoosers() {
        List<ImageChooser> chooser = new ArrayList<>();
        if (ChooserRegistry.getChoosers() != null) {
            for (ImageChooser imageChooser : ChooserRegistry.getChoosers()) {
                chooser.add(imageChooser.copy());
            }
        }
        return chooser;
    }

    /**
     * Builds a new loader when none exists, reset is true or the stored type differs; otherwise it
     * returns the existing loader.
     */
    public static PhotoCacheLoader getInstance(int albumType, boolean reset) {
        if (instance == null || reset || (instance != null && instance.albumType != albumType)) {
            instance = new PhotoCacheLoader(albumType);
        }
        return instance;
    }

    public static PhotoCacheLoader getInstance(int albumType) {
        return getInstance(albumType, false);
    }

    public interface BatchListener {
        void onBatch(List<ImageInfo> lst);
    }

    // 类型 0 使用时间线相册查询，其余使用普通相册查询
    private AlbumMediaQuery createMediaSource(int albumType2) {
        return albumType2 == 0 ? TimelineAlbumQuery.getInstance() : NormalAlbumQuery.getInstance();
    }

    private void resetErrorCode(){
        this.errorCode = 0;
    }

    public void startLoad() {
        resetErrorCode();
        // At most one load thread runs; while it is alive, a call only resets errorCode.
        if (loadThread == null || !loadThread.isAlive()) {
            loadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (albumType == 1) {
                            if (!NetworkChecker.isServerReachable()) {
                                pendingIds = store.getPendingIds();
                                throw new IOException("network error");
                            }
                        }
                        pendingIds.clear();
                        store.clearAll();
                        for (ImageChooser imageChooser : choosers) {
                            loadChooser(imageChooser);
                        }
                    } catch (Exception e) {
                        // Any failure, such as the SQLiteException from saveBatch, stops the
                        // remaining choosers; rows already written stay in the store.
                        errorCode = ErrorCodeMapper.getErrorCode(e);
                        loadError = e;
                        pendingIds.clear();
                        LogUtil2.logError(e);
                    }
                }
            });
            loadThread.start();
        }
    }

    private void loadChooser(ImageChooser imageChooser)
            throws JSONException, IOException, SyncException {
        final List<ImageInfo> tmpList = new ArrayList<>();
        int totalCount = imageChooser.getAlbumTotalCount();
        // 1200 images give three pages, at offsets 0, 500 and 1000; exactly 1000 images also give
        // three, the last one at 1000.
        int loop = totalCount / 500 + 1;
        for (int i = 0; i < loop; i++) {
            int offset = i * 500;
            List<ImageInfo> imageList = mediaSource.listMedia(imageChooser.getAlbum(), offset, 500);
            for (ImageInfo imageInfo : imageList) {
                if (imageChooser.isSelectable(imageInfo)) {
                    tmpList.add(imageInfo);
                    pendingIds.add(imageInfo.mediaId);
                }
                // Checked after every image, so the batch is flushed exactly when it reaches 50;
                // the remainder is flushed after the loop.
                if (tmpList.size() == 50) {
                    saveBatch(tmpList);
                }
            }
        }
        if (tmpList.size() > 0) {
            saveBatch(tmpList);
        }
    }

    /**
     * The list is cleared whether or not the write succeeds, so loadChooser can keep filling it; a
     * -1 from saveImages becomes an SQLiteException that ends the load.
     */
    private void saveBatch(List<ImageInfo> tmpList) {
        notifyListener(tmpList);
        if (store.saveImages(tmpList) == -1) {
            tmpList.clear();
            throw new SQLiteException("save data error");
        } else {
            tmpList.clear();
        }
    }

    private void notifyListener(List<ImageInfo> tmpList) {
        if (listener != null) {
            // A copy is passed because the list is cleared or kept in use right after.
            listener.onBatch(new ArrayList<>(tmpList));
        }
    }

    public List<ImageInfo> getImages(int offset, int pageSize) throws IOException, CancelException, JSONException, SyncException {
        List<ImageInfo> lst = store.loadPendingImages(offset, pageSize);
        // A full page is returned as read, and so is a short page while errorCode is 0, for
        // example while a load is still running.
        if (lst.size() != pageSize) {
            if (errorCode != 0) {
                // A store write failure falls back to re-querying the albums; any other failure
                // restarts the load and rethrows the earlier message as an IOException.
                if (loadError instanceof SQLiteException) {
                    lst = loadFromCache(offset, pageSize);
                } else {
                    startLoad();
                    if(loadError != null) {
                        throw new IOException(loadError.getMessage());
                    }
                }
            }
        }
        return lst;
    }

    /**
     * Rebuilds one page without the store by walking the choosers in order and subtracting each
     * one's remaining count from offset to find where the page starts.
     */
    private List<ImageInfo> loadFromCache(int offset, int pageSize) throws CancelException, JSONException, IOException, SyncException {
        lastOffset = offset;
        pendingIds.clear();
        imageCache.clear();
        List<ImageInfo> lst = new ArrayList<>();
        int skip = 0;
        for (ImageChooser imageChooser : choosers) {
            // With remaining counts 30 and 40, offset 45 and pageSize 20, the first chooser is
            // passed over with skip 30; the second gets subOffset 15, so 15 selectable images are
            // skipped and the next 20 collected. Later choosers get a negative subOffset and are
            // read from their start.
            if (offset >= skip + imageChooser.getRemainingCount()) {
                skip += imageChooser.getRemainingCount();
            } else {
                int subOffset = offset - skip;
                skip += imageChooser.getRemainingCount();
                int totalCount = imageChooser.getAlbumTotalCount();
                int loop = totalCount / 500 + 1;
                for (int i = 0; i < loop; i++) {
                    int atomOffset = i * 500;
                    List<ImageInfo> imageList = mediaSource.listMedia(imageChooser.getAlbum(), atomOffset, 500);
                    for (ImageInfo imageInfo : imageList) {
                        if (imageChooser.isSelectable(imageInfo)) {
                            if (subOffset > 0) {
                                subOffset--;
                                continue;
                            }
                            lst.add(imageInfo);
                            imageCache.put(imageInfo.mediaId, imageInfo);
                            pendingIds.add(imageInfo.mediaId);
                        }
                        if (lst.size() == pageSize) {
                            notifyListener(lst);
                            return lst;
                        }
                    }
                }
            }
        }
        notifyListener(lst);
        return lst;
    }

    /**
     * If the store throws, the error is logged and the id stays in pendingIds.
     */
    public synchronized void removeImage(ImageInfo info) {
        try {
            store.setFlagForImage(info);
            pendingIds.remove(info.mediaId);
        } catch (SQLiteException sqe) {
            LogUtil2.logError(sqe);
        }
    }

    public synchronized void clearStore() {
        try {
            store.clearFlag(1);
        } catch (SQLiteException sqe) {
            LogUtil2.logError(sqe);
        }
    }
}
