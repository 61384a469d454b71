/*
 * Backs up local documents to the cloud, with up to three uploads at once. After super.doWork, it
 * ensures the "backup" breakpoint folder exists, refreshes server configuration, logs the client
 * in, and submits one job per document. Each job checks the local file and streams it through a
 * FileInputPipe, with a FileOdometerStore for resume state and callback metadata describing the
 * file. It counts successes and removes them from the recorder, or turns failures into a result
 * code. When everything was selected, filterRejected rebuilds the candidates from the paths
 * DocumentClassifier lists.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.LenovoId;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.task.ServerConfigLoader;
import com.lenovo.leos.cloud.lcp.auth.UploadFuture;
import com.lenovo.leos.cloud.lcp.transfer.segment.FileOdometerStore;
import com.lenovo.leos.cloud.lcp.transfer.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ModuleDirs;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.manager.DocumentClassifier;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentEntity;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.entity.DocumentType;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.util.DocFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocUploadTask extends BaseDocTask {


    public DocUploadTask() {
        super(SyncDataType.SyncDataCategory.DOC);
    }

    @Override
    protected void doWork() throws SyncException, IOException {
        super.doWork();
        // Set after super.doWork and before uploadAll, whose jobs build breakpoint paths from it.
        breakDir = ModuleDirs.getModuleDir("Document")+"backup"+File.separator;
        File breakfile = new File(breakDir);
        if(!breakfile.exists()){
            breakfile.mkdirs();
        }
        // Login must happen after super.doWork, which creates tracker, and before any upload job
        // starts.
        buildTrackType();
        uploadAll();
    }

    /**
     * Runs only when there is something to upload. It checks for cancellation before contacting
     * the server, then refreshes configuration and logs tracker in with a service ticket issued
     * for the same host it logs into.
     */
    private void buildTrackType() throws IOException, ServerException, CancelException {
        if (totalCount > 0) {
            LenovoId lenovoId = LcpCore.getInstance().getLenovoId();

            // 判断是否已退出同步
            if (this.isCancelled()) {
                throw new CancelException();
            }

            ServerConfigLoader.refreshConfig();

            tracker.login(
                    "contact.cloud.lps.lenovo.com",
                    lenovoId.getServiceTicket("contact.cloud.lps.lenovo.com"));
        }
    }

    @Override
    protected List<DocumentEntity> filterRejected(List<DocumentEntity> rejectDocList) {
        // Builds the full candidate set: each listed path becomes a File sorted into a per-type
        // map, which classifyDocuments then groups into named categories.
        Set<String> dbCacheResult = DocumentClassifier.getInstance().listDocumentPaths(ContextUtil.getContext());
        Map<DocumentType, List<DocumentEntity>> dbCacheMap = new HashMap<DocumentType, List<DocumentEntity>>();
        File tFile;
        for (String filePath : dbCacheResult) {
            tFile = new File(filePath);
            DocFileUtils.classifyFile(tFile, dbCacheMap, null);
        }

        Map<String, List<DocumentEntity>> category = DocumentClassifier
                .getInstance().classifyDocuments(ContextUtil.getContext(), dbCacheMap);
        // Takes the category matching the selection's doc type and removes the deselected entries
        // by equals. If that category is absent the result is null, and prepareTransfer then
        // returns without computing totals.
        List<DocumentEntity> importantList = category.get(chooseResult.getDocType());
        if (importantList != null) {
            if (importantList.removeAll(rejectDocList)) {
            }
        }

        return importantList;
    }

    private void uploadAll() throws CancelException, IOException {

        // Each job is bound to its document through a final local. The pool is then shut down and
        // waited on.
        for (int i = 0; i < totalCount; i++) {
            final DocumentEntity docEntity = documents.get(i);

            workerPool.submit(new Runnable() {
                @Override
                public void run() {
                    uploadOne(docEntity);
                }
            });
        }
        workerPool.shutdownAndWait();
    }

    /**
     * Uses the same error mapping as downloads, written through setResult. A missing file gives 8,
     * other IOException gives 699, cancellation gives 1, and other exceptions give 2. Once the
     * task is cancelled, 1 replaces 699 and 2.
     */
    private void uploadOne(DocumentEntity docEntity) {
        try {
            // 判断是否已退出同步
            if (this.isCancelled()) {
                throw new CancelException();
            }

            Log.d("UploadOneDoc", "Begin to upload " + docEntity.getName());
            reportProgress(docEntity, 0);

            boolean success = this.uploadFile(docEntity);
            if (success) {
                // Synchronized because several upload jobs increment the shared counter.
                synchronized (this) {
                    successCount++;
                }
                this.cacheDocument(docEntity);
                Log.d("UploadOneDoc",  docEntity.getName());
            }
        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            this.setResult(8);
        } catch (IOException ioex) {
            if (this.isCancelled() == false) {
                this.setResult(699);
            } else {
                this.setResult(1);
            }
        } catch (CancelException cex) {
            this.setResult(1);
        } catch (Exception e) {
            if (this.isCancelled() == false) {
                this.setResult(2);
            } else {
                this.setResult(1);
            }
        }

    }

    private boolean uploadFile(DocumentEntity docEntity) throws CancelException, IOException, ServerException {

        // 判断是否已退出同步
        if (this.isCancelled()) {
            throw new CancelException();
        }
        boolean success = true;

        // 1. 取路径文件
        File file = new File(docEntity.getPath() + File.separator
                + docEntity.getName());
        // The local file is path plus separator plus name. A missing file raises
        // FileNotFoundException, which uploadOne records as 8.
        if (!file.exists()) {
            throw new FileNotFoundException("file not found:"
                    + file.getAbsolutePath());
        }

        currentFilePath = file.getAbsolutePath();
        // The breakpoint key uses the file's current length: "a.pdf" at 4096 bytes gives
        // "a.pdf.4096.break". A file whose size changed since an interrupted upload starts a fresh
        // record.
        FileInputPipe uploadPipe = new FileInputPipe(file, null, new FileOdometerStore(breakDir+docEntity.getName()+"."+file.length()+".break"));

        // 2. 上传
        ProgressListener2 progress = new ProgressListener2(docEntity);
        uploadPipe.setProgressListener(progress);
        // The future is registered with the task while getResult waits, and removed afterwards.
        UploadFuture uploadFuture = tracker.upload(uploadPipe, this.buildCallbackData(docEntity));
        addFuture(uploadFuture);
        UploadFuture.TaskResult result = uploadFuture.getResult();
        removeFuture(uploadFuture);

        // 3. 修改状态
        if (this.isCancelled() && progress.isFinished()) {
            this.setResult(0);
        } else if (result.hasCapacity()) {
            uploadedSize += file.length();
            processedSize += file.length();
            this.reportProgress(docEntity, 100);
        } else {
            this.setResult(PilotResultHandler.handleResult(result));
            this.reportProgress(docEntity, 100);
            success = false;
        }
        return success;
    }

    /**
     * 创建上传的数据
     *
     * @param docItem
     * @return
     */
    private Map<String, String> buildCallbackData(DocumentEntity docItem) {
        // Metadata sent with the upload: the shortened name, the size and modification time as
        // decimal strings, the same default folder DocDownloadTask queries, and the type's enum
        // name such as "PDF". That name is the form DocumentEntity.fromJson parses with valueOf.
        // type must be set, or getType().toString() throws NullPointerException.
        Map<String, String> callbackdata = new HashMap<String, String>();

        callbackdata.put("callback_name", shortenName(docItem.getName()));
        callbackdata.put("callback_size", docItem.getSize().toString());
        callbackdata.put("callback_folder", "/.system_lenovo_default/");
        callbackdata.put("callback_lastModify", docItem.getLastModified().toString());
        callbackdata.put("callback_type", docItem.getType().toString());
        return callbackdata;
    }

    private String shortenName(String name) {
        // Names up to 170 characters pass unchanged. Longer ones keep the first 50 and last 28
        // characters, so a 200-character name becomes 78 characters ending with its original last
        // 28.
        int nameLength = name.length();
        if (nameLength > 170) {
            String start = name.substring(0, 50);
            String end = name.substring(nameLength - 28, nameLength);
            name = start + end;
        }
        return name;
    }


}
