/*
 * Runs contact photo downloads in parallel. addItems spreads the items over a pool of
 * PhotoDownloader tasks, and execute starts one thread per downloader. The caller's thread polls
 * their finished flags every 500 ms and, once all are done, commits each downloader's queued
 * operations in pool order. The returned code is 0, 699 if a worker threw SyncException, or 2 for
 * any other exception.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.util.ArrayList;
import java.util.List;

public class PhotoDownloadManager {
    /**
     * Worker threads write this without coordination, and the value from the last failing thread
     * is the one returned.
     */
    private int errorCode = 0;
    private List<PhotoDownloader> downloaders;

    public PhotoDownloadManager(int poolSize) {
        downloaders = new ArrayList<>(poolSize);
        for(int i = 0; i < poolSize; i ++) {
            downloaders.add(new PhotoDownloader());
        }
    }

    public PhotoDownloadManager() {
        this(3);
    }

    public void addItems(List<PhotoDownloader.PhotoItem> mimeItemList) {
        for(int i = 0; i < mimeItemList.size(); i ++) {
            PhotoDownloader.PhotoItem item = mimeItemList.get(i);
            // Items are dealt round-robin over three slots: seven items go to downloaders
            // 0,1,2,0,1,2,0.
            int downloaderIdx = i % 3;
            PhotoDownloader downloader = downloaders.get(downloaderIdx);
            // An item with both a path and an object key is queued in both lists, and one with
            // neither is dropped.
            if(!TextUtils.isEmpty(item.getPath())){
                downloader.addPhotoItem(item);
            }
            if(!TextUtils.isEmpty(item.getObjectKey())){
                downloader.addKeyItem(item);
            }
        }
    }

    public int execute() throws SyncException2 {
        for(final PhotoDownloader downloader: downloaders) {
            // The flag is cleared before the thread starts, so waitForDownloads cannot see a stale
            // true before the worker runs.
            downloader.markUnfinished();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        downloader.execute();
                    } catch (SyncException e) {
                        LogUtil2.logError(e);
                        errorCode = 699;
                    } catch(Exception e) {
                        LogUtil2.logError(e);
                        errorCode = 2;
                    }
                }
            }, "photoDownloader").start();
        }
        waitForDownloads();
        // Commits run on the caller's thread after all workers finish. A SyncException2 from one
        // commit stops the commits of the downloaders after it.
        commitAll();
        return errorCode;
    }

    private void waitForDownloads() {
        while(true) {
            boolean isFinish = true;
            for (PhotoDownloader downloader : downloaders) {
                if(!downloader.isFinished()) {
                    isFinish = false;
                }
            }
            if(isFinish) {
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void commitAll() throws SyncException2 {
        for(PhotoDownloader downloader: downloaders) {
            downloader.commitOperations();
        }
    }

    /**
     * The same visitor is shared by every downloader, so it is called from several threads at
     * once.
     */
    public void setPhotoVisitor(PhotoDownloader.PhotoVisitor photoVisitor) {
        for(PhotoDownloader downloader: downloaders) {
            downloader.setPhotoVisitor(photoVisitor);
        }
    }
}
