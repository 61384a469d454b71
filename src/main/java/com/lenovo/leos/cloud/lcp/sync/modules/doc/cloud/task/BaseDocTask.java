/*
 * Shared flow for the document upload and download tasks. doWork runs prepare to obtain the
 * DocChooseResult and opens a client for the "document" bucket. It then resolves the documents to
 * transfer, sums their sizes for progress, and records the whole list in a DocSelectRecorder.
 * Subclasses transfer each document on a three-thread pool and call cacheDocument after each
 * success, which removes that entry from the recorder. reportProgress and ProgressListener2 turn
 * per-file percentages into the sub-progress and overall percentage sent to the task's listener.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.auth.CosClient;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ThreadPool;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.select.DocSelectRecorder;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.DocChooseResult;

import java.io.IOException;
import java.util.List;

public abstract class BaseDocTask extends AbstractSyncTask {
    /**
     * Three workers run the subclass transfer jobs, so successCount, result and the byte counters
     * are touched from several threads.
     */
    protected ThreadPool workerPool;    //自定义线程池
    protected CosClient tracker;
    protected DocSelectRecorder docCache;
    /**
     * Byte counters that subclasses update after each successful file.
     */
    protected long processedSize;
    protected long uploadedSize;
    protected List<DocumentEntity> documents;
    protected DocumentEntity currentDoc;
    protected DocumentEntity nextDoc;
    /**
     * Sum of the sizes of the resolved documents; it is set in prepareTransfer and sent in every
     * progress bundle.
     */
    protected long totalFlow;
    protected String currentFilePath = "";
    /**
     * Subclasses set this after super.doWork returns and before any transfer job starts.
     */
    protected String breakDir = "";	//断点记录文件地址
    protected DocChooseResult chooseResult;
    public BaseDocTask(SyncDataType taskId) {
        super(taskId);
        workerPool = new ThreadPool(3);
    }

    @Override
    protected void prepare() {
        // chooseResult may be injected before doWork. Only when it is absent is it requested from
        // the problem resolver, and an answer of any other type is ignored.
        if (chooseResult == null) {
            Object object = null;
            if (problemResolver != null) {
                object = problemResolver.resolve("PROBLEM_GET_DOC_ENTITIES", null);
            }

            if ((object != null) && (object instanceof DocChooseResult)) {
                chooseResult = (DocChooseResult) object;
            }

        }
        // Without a selection the task cannot proceed, so it fails here before any network or
        // recorder work.
        if (chooseResult == null) {
            throw new IllegalArgumentException("argument bakcupList is null");
        }
        // totalCount comes from the selection's own count, not from the resolved list. Subclasses
        // loop over document indices 0 to totalCount-1, so the resolved list must hold at least
        // that many entries.
        totalCount = chooseResult.getCount();
    }

    @Override
    protected void doWork() throws SyncException, IOException {
        // Order matters: tracker and docCache are created here before prepareTransfer and
        // persistDocuments use them, and subclasses rely on both being ready when super.doWork
        // returns.
        prepare();
        checkCancelled();
        reportProgress(1.0f);

        tracker = CosClient.forBucket("document");

        docCache = DocSelectRecorder.create();
        prepareTransfer();

        persistDocuments();
    }

    /**
     * Resolves the documents, then aborts with CancelException if the task was cancelled
     * meanwhile. When there is at least one document, it computes totalFlow and reports 0% for the
     * first one. A null or empty list returns early and leaves totalFlow unchanged.
     */
    protected void prepareTransfer() throws CancelException, IOException {
        resolveDocuments();

        // 判断是否已退出同步
        if (this.isCancelled()) {
            throw new CancelException();
        }

        if (documents == null || documents.size() == 0) {
            return;
        }

        totalFlow = totalSize(documents);
        reportProgress(documents.get(0), 0);
    }

    protected abstract List<DocumentEntity> filterRejected(List<DocumentEntity> candidate) throws IOException;

    /**
     * Adds the counts, the current file path, the current and next document names (empty when
     * unset) and totalFlow to the base bundle. totalFlow goes under both "totalFlow" and
     * "real_flow".
     */
    @Override
    public Bundle buildProgressBundle() {
        Bundle bundle = super.buildProgressBundle();
        bundle.putInt("countOfTotal", totalCount);
        bundle.putInt("countOfAdd", successCount);
        bundle.putString("fileKey", currentFilePath);
        String currentDocName = "";
        if (currentDoc != null) {
            currentDocName = currentDoc.getName();
            bundle.putLong("perFlow", currentDoc.getSize());
        } else { // 防止没有设置Per_Flow导致size为上次size
            bundle.putLong("perFlow", 0);
        }
        bundle.putString("currentDocName", currentDocName);
        String nextDocName = "";
        if (nextDoc != null) {
            nextDocName = nextDoc.getName();
        }
        bundle.putString("nextDocName", nextDocName);
        bundle.putLong("totalFlow", totalFlow);
        bundle.putLong("real_flow", totalFlow);

        return bundle;
    }

    protected void resolveDocuments() throws CancelException, IOException {

        if (chooseResult != null) {
            // With select-all, the chosen list holds the documents the user deselected, so the
            // subclass fetches the full set and removes them. Otherwise the chosen list is
            // transferred as is. A null chooseResult leaves documents unchanged.
            if (chooseResult.isSelectedAll()) {
                documents = filterRejected(chooseResult.getDocList());
            } else {
                documents = chooseResult.getDocList();
            }
        }
    }

    /**
     * Gives 0 for null, and also for an empty list.
     */
    protected long totalSize(List<DocumentEntity> selected) {
        if (selected == null) {
            return 0;
        }
        long totalBytes = 0;
        for (DocumentEntity entity : selected) {
            totalBytes += entity.getSize();
        }
        return totalBytes;
    }

    /**
     * Skipped once cancelled. Spreads 100 overall points evenly over totalCount files. With
     * totalCount 4 each file is worth 25, so successCount 1 and percent 40 give 1*25 + 40*25/100 =
     * 35, truncated to a long. KEY_RESULT_HAS_WAIT stays true until every file has succeeded.
     */
    protected void reportProgress(DocumentEntity document, int percent) {
        if (isCancelled() == true) {
            return;
        }

        Bundle bundle = buildProgressBundle();
        bundle.putBoolean("KEY_RESULT_HAS_WAIT", successCount != totalCount);
        bundle.putSerializable("currentDoc", document);

        if (progressListener != null) {
            float avgStart = 100f / totalCount;
            progressListener.onSubProgress(percent, 100, bundle);
            long overall = (long) (successCount * avgStart + percent * avgStart / 100);
            progressListener.onProgress(overall, 100, bundle);
        }
    }

    /**
     * Replaces the recorder's contents with the full resolved list, tagged with the selection's
     * doc type, before any transfer starts.
     */
    protected void persistDocuments() {
        docCache.clear();
        docCache.addSelectedItems(documents, chooseResult.getDocType());
    }

    /**
     * Called only after a successful transfer, so the recorder drops that document.
     */
    protected void cacheDocument(DocumentEntity currentDoc) {
        docCache.removeItem(currentDoc);
    }

    /**
     * Per-document transfer listener that turns raw progress into whole percentages for
     * reportProgress and notes when the transfer finishes. Each instance serves one document, so
     * lastProgress is never shared between files.
     */
    protected class ProgressListener2 implements SyncListener {

        private DocumentEntity doc;
        private int lastProgress = 0;
        private boolean finished;

        ProgressListener2(DocumentEntity doc) {
            this.finished = false;
            this.doc = doc;
        }

        @Override
        public void onSubProgress(long percent, long total, Bundle bundle) {
        }

        @Override
        public void onProgress(long percent, long total, Bundle bundle) {
            // Scales to 0..100, so 512 of 2048 gives 25. It reports only when the value rises, so
            // repeated or lower callbacks are dropped. total must be non-zero, or the long
            // division throws ArithmeticException.
            int progress = (int) (100 * percent / total);
            if (progress > lastProgress) {
                LogUtil2.logTagged("progress", "doc:" + progress);
                lastProgress = progress;
                reportProgress(doc, progress);
            }
        }

        @Override
        public void onStart(Bundle bundle) {

        }

        @Override
        public void onFinish(Bundle bundle) {
            // DocUploadTask reads this flag when the task was cancelled during an upload.
            this.finished = true;
        }

        public boolean isFinished() {
            return finished;
        }
    }
}
