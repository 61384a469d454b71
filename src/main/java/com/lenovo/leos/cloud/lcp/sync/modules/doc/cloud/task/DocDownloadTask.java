/*
 * Downloads the selected cloud documents into the folder given by DocPathManager, with up to three
 * downloads at once. After the shared preparation in super.doWork, it ensures the "restore"
 * breakpoint folder exists and submits one job per document. Each job fetches the file through a
 * FileOutputPipe whose FileOdometerStore keeps resume state. It counts successes and drops them
 * from the recorder, and it turns failures into a result code. When everything was selected,
 * filterRejected lists the server's default folder and removes the deselected entries.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.auth.UploadFuture;
import com.lenovo.leos.cloud.lcp.transfer.segment.FileOdometerStore;
import com.lenovo.leos.cloud.lcp.transfer.pipe.FileOutputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ModuleDirs;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.response.DocumentResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.DocPathManager;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.DocUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DocDownloadTask extends BaseDocTask {

    /**
     * Name plus size of the most recently downloaded document; it replaces the base fileKey in
     * progress bundles and stays null until the first success.
     */
    private String fileKey;
    public DocDownloadTask() {
        super(SyncDataType.SyncDataKind.DOC);
    }

    @Override
    protected void doWork() throws SyncException, IOException {
        super.doWork();
        // Set after super.doWork and before downloadAll, whose jobs build breakpoint paths from
        // it.
        breakDir = ModuleDirs.getModuleDir("Document")+"restore"+File.separator;
        File breakfile = new File(breakDir);
        if(!breakfile.exists()){
            breakfile.mkdirs();
        }
        downloadAll();
    }
    private void downloadAll() throws CancelException, IOException {
        // Each job is bound to its document through a final local. The pool is then shut down and
        // waited on.
        for (int i = 0; i < totalCount; i++) {
            final DocumentEntity docEntity = documents.get(i);

            workerPool.submit(new Runnable() {
                @Override
                public void run() {
                    downloadOne(docEntity);
                }
            });
        }
        workerPool.shutdownAndWait();
    }

    /**
     * Each failure becomes a result code. FileNotFoundException gives 8, and any other IOException
     * gives 699, or 1 if cancelled. CancelException gives 1. Any other exception gives 2, or 1 if
     * cancelled. Jobs run concurrently, so the code left in result is whichever job wrote last.
     */
    private void downloadOne(DocumentEntity docEntity) {
        try {
            // 判断是否已退出同步
            if (this.isCancelled()) {
                throw new CancelException();
            }
            reportProgress(docEntity, 0);

            boolean success = this.downloadFile(docEntity);
            if (success) {
                // successCount is shared by the worker threads, so the increment is synchronized
                // on the task.
                synchronized (this) {
                    successCount++;
                }

                this.cacheDocument(docEntity);
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            this.result = 8;
        } catch (IOException ioex) {
            if (this.isCancelled() == false) {
                this.result = 699;
            } else {
                this.result = 1;
            }
        } catch (CancelException cex) {
            this.result = 1;
        } catch (Exception e) {
            if (this.isCancelled() == false) {
                this.result = 2;
            } else {
                this.result = 1;
            }
        }
    }

    @Override
    protected List<DocumentEntity> filterRejected(List<DocumentEntity> rejectDocList) throws IOException {
        // Lists every document in the server's default folder, then removes the deselected ones.
        // removeAll matches with DocumentEntity.equals, so an entry is dropped only when all its
        // fields equal those of a deselected entry. A malformed response surfaces as
        // IllegalStateException.
        UriRoller request = DocUtils.createRequest("v1/query?dir=/.system_lenovo_default/");
        String response =this.fetchString(request, false);
        try {
            DocumentResponse docResp = new DocumentResponse(new JSONObject(response));
            List<DocumentEntity> allDocList = docResp.parseDocuments();
            allDocList.removeAll(rejectDocList);
            return allDocList;
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    private boolean downloadFile(DocumentEntity docEntity) throws CancelException, IOException {

        String url = docEntity.getUrl();
        // A document without a URL counts as not downloaded and leaves result unchanged.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // 判断是否已退出同步
        if (this.isCancelled()) {
            throw new CancelException();
        }

        String realOutputPath = this.buildOutputPath(docEntity);
        // The breakpoint file is keyed by name and size: "a.pdf" of 2048 bytes gives
        // "a.pdf.2048.break" under breakDir. Resume state is reused only for the same name and
        // size.
        String breakPath = breakDir+docEntity.getName()+"."+docEntity.getSize()+".break";
        // Both paths must resolve inside their folders. A name with "../" segments that climbs out
        // is refused with IOException, which downloadOne records as 699 unless the task is
        // cancelled.
        if (!isInsideDir(DocPathManager.getInstance().getPath(), realOutputPath)
                || !isInsideDir(breakDir, breakPath)) {
            throw new IOException("invalid document name: " + docEntity.getName());
        }
        SyncListener listener = new ProgressListener2(docEntity);
        FileOdometerStore fileBaseBreakpointSupport = new FileOdometerStore(breakPath);
        FileOutputPipe downloadPipe = new FileOutputPipe(url, docEntity.getSize(), realOutputPath, fileBaseBreakpointSupport,listener);
        // The future is registered with the task while getResult waits, and removed afterwards.
        UploadFuture future = this.tracker.downloadToPipe(downloadPipe);
        addFuture(future);
        UploadFuture.TaskResult result = future.getResult();
        removeFuture(future);

        // On success, fileKey and the byte counters are updated and 100% is reported;
        // processedSize is set to this file's size rather than added. On failure, the code comes
        // from PilotResultHandler and 100% is still reported.
        if (result.hasCapacity()) {
            fileKey=docEntity.getName()+docEntity.getSize();
            this.uploadedSize += docEntity.getSize();

            this.processedSize = docEntity.getSize();
            this.reportProgress(docEntity, 100);
            return true;
        } else {
            this.result = PilotResultHandler.handleResult(result);
            this.reportProgress(docEntity, 100);
            return false;
        }

    }

    /**
     * 创建完整文件，带重名
     * @param docEntity
     * @return
     */
    private String buildOutputPath(DocumentEntity docEntity) {
        // Creates the destination folder if needed. If a file of that name exists, a timestamp
        // from buildTrackType is inserted before the last dot, so "a.pdf" becomes
        // "a(timestamp).pdf". A name with no dot is left unchanged, so the existing file's path is
        // returned.
        File rootFile = new File(DocPathManager.getInstance().getPath());
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        String outputPath = docEntity.getName();
        File file = new File(rootFile, outputPath);
        if (file.exists()) { // 重名处理
            int lastPoint = outputPath.lastIndexOf('.');
            if (lastPoint != -1) {
                String name = outputPath.substring(0, lastPoint);
                String type = outputPath.substring(lastPoint, outputPath.length());
                outputPath = name + "(" + buildTrackType() + ")" + type;
            }
        }
        return rootFile + File.separator + outputPath;
    }

    /**
     * Compares canonical paths, which resolve "." and "..". The base gets a trailing separator so
     * "/docs2/a" is not counted as inside "/docs". Any IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String filePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 生成当前时间字符串，用于重名文件
     * @return
     */
    public static String buildTrackType() {
        // A new formatter on each call keeps the parallel download jobs from sharing one
        // SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-hh-mm-sss");
        return mSimpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    @Override
    public Bundle buildProgressBundle() {
        // Overrides the base fileKey, which is the current file path, with the last downloaded
        // name plus size.
        Bundle bundle = super.buildProgressBundle();
        bundle.putString("fileKey", fileKey);
        return bundle;
    }
}
