/*
 * A NetTask that skips the HTTP request step: execute calls handleResponse(null) directly. That
 * call first fetches items with a path one by one through httpHelper.getBinary, then fetches items
 * with an object key in one batch from the "portrait" CosClient bucket. The bytes of each photo
 * go, keyed by contact sid, to the PhotoVisitor together with this downloader. commitOperations
 * later applies the downloader's getOperations list as one batch. A cancel between items throws
 * CancelException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contacts.backup.photo;

import android.content.ContentProviderOperation;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.exception.NotFoundException;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.auth.CosClient;
import com.lenovo.leos.cloud.lcp.task.api.FileVisitors;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactBatchOps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

public class PhotoDownloader extends NetTask {

    private PhotoVisitor visitor2;
    /**
     * Filled through getOperations and applied only by commitOperations.
     */
    private ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    /**
     * This class only stores and returns this value.
     */
    private long transactionCounter = 0;
    /**
     * TransferListener sets this when the batch download starts and resets it to 0 when the batch
     * finishes.
     */
    public long taskId;


    private ArrayList<PhotoItem> photoItems = new ArrayList<>();
    private ArrayList<PhotoItem> keyItems = new ArrayList<>();
    private CosClient portraitCache = CosClient.forBucket("portrait");

    /**
     * Both request hooks return null because execute is overridden and never calls them.
     */
    @Override
    protected String getUrl() {
        return null;
    }

    @Override
    protected HttpResponse sendRequest(HttpRequest2 roller) throws IOException {
        return null;
    }

    @Override
    public void execute() throws SyncException {
        long startDownload = System.currentTimeMillis();
        try {
            handleResponse(null);
        } catch (IOException e) {
            throw new SyncException(e);
        } finally {
            // Set in finally so that PhotoDownloadManager's polling loop ends even when the
            // download fails.
            finished = true;
        }
        Log.d("DEBUG_TAG", "downloadTask.execute:"+(System.currentTimeMillis() - startDownload));
    }

    @Override
    protected void handleResponse(HttpResponse response) throws IOException, SyncException {
        if(photoItems.size()>0) {
            downloadPhotos();
        } if(keyItems.size()>0){
            fetchKeyItems();
        }
    }

    private void fetchKeyItems() throws IOException, SyncException {
        List<String> keyList = new ArrayList<>();
        // Maps each object key back to its contact sid. When two items share a key, the later sid
        // wins.
        final Map<String, String> key2Sid = new HashMap<>();
        for(PhotoItem item: keyItems) {
            keyList.add(item.getObjectKey());
            key2Sid.put(item.getObjectKey(), item.getSid());
            // Cancellation is checked while the key list is built, before any batch transfer
            // starts.
            if(isCancelled()) {
                throw new CancelException();
            }
        }
        portraitCache.downloadBatch(keyList, new TransferListener(), new FileVisitors.ContentVisitor() {

            @Override
            public void accept(String objectKey, byte[] singleBytes) throws IOException, SyncException {
                String sid = key2Sid.get(objectKey);
                // Returned objects whose key has no sid are dropped.
                if(!TextUtils.isEmpty(sid)) {
                    visitBytes(sid, singleBytes);
                }
            }
        });
    }

    private void downloadPhotos() throws IOException, SyncException {
        for(PhotoItem item: photoItems) {
            try {
                HttpRequest2 roller = new HttpRequest2(new String[] {""}, item.getPath());
                byte[] photoBytes = httpHelper.getBinary(roller);
                // The bytes are delivered before the cancel check, so the item just fetched is
                // still passed on.
                visitBytes(item.getSid(), photoBytes);
                if(isCancelled()) {
                    throw new CancelException();
                }
            } catch(NotFoundException e) {
                LogUtil2.logWarning(item.getPath());
                LogUtil2.logWarning(e);
            }
        }
    }

    public static interface PhotoVisitor {
        public void onPhotoBytes(String sid, byte[] bytes, PhotoDownloader downloader);
    }

    public static class PhotoItem {
        private String sid; private String path; private String objectKey;
        public PhotoItem(String sid, String path, String objectKey) {
            this.sid = sid; this.path = path; this.objectKey = objectKey;
        }

        public String getSid() {
            return sid;
        }

        public String getPath() {
            return path;
        }
        public String getObjectKey(){
            return objectKey;
        }
    }
    public void setPhotoVisitor(PhotoVisitor visitor) {
        this.visitor2 = visitor;
    }

    @Override
    public void visitBytes(String sid,
            byte[] bytes) throws IOException, SyncException{
        // Routes bytes to the PhotoVisitor instead of the base DataVisitor, so setPhotoVisitor
        // must be called before execute.
        visitor2.onPhotoBytes(sid, bytes, this);
    }

    public void commitOperations() throws SyncException2 {
        // An empty list skips the batch call.
        if(operations.size() > 0) {
            ContactBatchOps.applyBatch2(context, operations);
        }
    }

    public ArrayList<ContentProviderOperation> getOperations() {
        return operations;
    }

    public long getTransactionCounter() {
        return transactionCounter;
    }

    public void setTransactionCounter(long opsTransactionCounter) {
        this.transactionCounter = opsTransactionCounter;
    }

    private class TransferListener implements SyncListener{

        @Override
        public void onStart(Bundle bundle) {
            PhotoDownloader.this.taskId = bundle.getLong("taskId");
        }
        @Override
        public void onProgress(long taskId, long actProgress, Bundle bundle) {
        }
        @Override
        public void onSubProgress(long taskId, long actProgress, Bundle bundle) {
        }
        @Override
        public void onFinish(Bundle bundle) {
            PhotoDownloader.this.taskId = 0;
        }
    }
    
    public void addKeyItem(PhotoItem item) {
        keyItems.add(item);
        
    }
    
    public void addPhotoItem(PhotoItem item) {
        photoItems.add(item);
    }
}
