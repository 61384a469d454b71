/*
 * Entry point for one storage bucket: login gets a CosOperator through the Authenticator, and
 * later upload and batch download calls go through it. upload resumes with the upload object kept
 * in the pipe's WriteOdometer when there is one, otherwise starts a new multipart upload, then
 * splits the pipe into transfer tasks wrapped in an UploadFuture. downloadToPipe needs no login;
 * it picks a TaskAssistant for the pipe and lets the shared TaskExecutor create read tasks. upload
 * and downloadToPipe return errors as an already failed UploadFuture rather than throwing. login
 * or attachClient must run before upload or downloadBatch.
 */
package com.lenovo.leos.cloud.lcp.auth;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.api.exception.ServerException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.transfer.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.transfer.pipe.OutputPipe;
import com.lenovo.leos.cloud.lcp.transfer.segment.TaskAssistant;
import com.lenovo.leos.cloud.lcp.transfer.segment.TaskAssistantProvider;
import com.lenovo.leos.cloud.lcp.transfer.segment.TaskExecutor;
import com.lenovo.leos.cloud.lcp.transfer.segment.TransferTask;
import com.lenovo.leos.cloud.lcp.transfer.segment.WriteOdometer;
import com.lenovo.leos.cloud.lcp.task.api.FileVisitors.ContentVisitor;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 云对象存储客户端组件。使用方法有：
 * <ol>
 * <li> 构造一个新的CosClient。
 */
public final class CosClient {

    /**
     * 根据一个云对象存储空间名称构造一个CosClient。
     * 
     * @param bucketName
     *            待连接的目标存储空间名字。
     * @return 新的云对象存储客户端实例。
     */
    public static CosClient forBucket(String bucketName) {
        return new CosClient(bucketName);
    }

    /**
     * Starts with the default config; attachClient replaces it together with the operator.
     */
    private Authenticator authenticator;
    private String bucketName;
    /**
     * Null until login or attachClient has run; upload reports that case as a failed future.
     */
    private CosOperator cosOperator;

    /**
     * 根据一个云对象存储空间名称构造一个CosClient。
     * 
     * @param bucketName
     *            待连接的目标存储空间名字。
     */
    private CosClient(String bucketName) {
        this.authenticator = new Authenticator(Config.DEFAULT);
        this.bucketName = bucketName;
    }

    public synchronized void login(String realmId, String lpsust)
            throws ServerException, IOException {
        // The config is reset to the default on every login, so a config set on an attached
        // Authenticator does not carry into this login.
        this.authenticator.setConfig(Config.DEFAULT);
        this.cosOperator = authenticator.login(realmId, lpsust);
    }

    public synchronized void attachClient(Authenticator authenticator, CosOperator cosOperator) {
        // These asserts check only when assertions are enabled; otherwise the arguments are stored
        // as given.
        assert authenticator != null;
        assert cosOperator != null;
        this.authenticator = authenticator;
        this.cosOperator = cosOperator;
    }

    /**
     * Any exception, including the not-logged-in ServerException, is caught and returned through
     * UploadFuture.failed, so callers must inspect the result's exceptions.
     */
    public UploadFuture upload(InputPipe inputPipe,
            Map<String, String> appServerCallBackData) {
        try {
            if (cosOperator == null) {
                throw new ServerException("Not login.");
            }
            WriteOdometer uploadOdometer = inputPipe.getOdometer();
            CosObject cosObject = null;

            // A non-null odometer marks a resumed transfer; its upload object is reused so the
            // same upload id continues. The cast expects the odometer to hold a CosObject, as
            // CosOperator.createOdometer sets it up.
            if (uploadOdometer != null) {
                cosObject = (CosObject) uploadOdometer.getUploadObject();
            }
            if (cosObject == null) {
                cosObject = cosOperator.initMultipartUpload(this.bucketName);
            }
            // Callback params are set only for a non-empty map; a null or empty map leaves a
            // resumed object's params as they were.
            if (appServerCallBackData != null &&
                    appServerCallBackData.size() > 0) {
                cosObject.setCallbackParams(appServerCallBackData);
            }

            // The odometer may still be null here; uploadParts then creates one sized to the pipe.
            List<TransferTask> multiTasks = cosOperator.uploadParts(inputPipe,
                    cosObject, uploadOdometer);
            return new UploadFuture(cosObject, multiTasks);
        } catch (Exception e) {
            return UploadFuture.failed(e);
        }
    }

    
    /**
     * Requires a prior login or attachClient; exceptions from the batch request reach the caller
     * directly, unlike upload.
     */
    public void downloadBatch(List<String> keyList,SyncListener listener,ContentVisitor visitor) throws IOException, SyncException {
        cosOperator.batchDownload(keyList,this.bucketName,listener,visitor);
    }
    
    /**
     * 指定的url到指定的输出管道
     * 
     * @param outputPipe
     * @return
     */
    public UploadFuture downloadToPipe(OutputPipe<Serializable> outputPipe) {
        try {
            TaskAssistant taskAssitant = createTaskSource(outputPipe);
            TaskExecutor executor = TaskExecutor.getInstance();
            List<TransferTask> multiTasks =executor.createReadTasks(outputPipe, taskAssitant);
            // Downloads carry no upload object, so the future's upload object is null.
            return new UploadFuture(null, multiTasks);
        } catch (Exception e) {
           return UploadFuture.failed(e);
        }
    }

    /**
     * A pipe that supplies its own assistant takes precedence; otherwise a String target is taken
     * as a URL for UrlDownloadSource, and any other target type, such as a File, throws and ends
     * as a failed future.
     */
    private TaskAssistant createTaskSource(OutputPipe<Serializable> outputPipe)
            throws Exception {
        TaskAssistant taskSource;
        if (outputPipe instanceof TaskAssistantProvider) {
            taskSource = ((TaskAssistantProvider) outputPipe).getAssistant();
        } else {
            Serializable target = outputPipe.getTarget();
            if (target instanceof String) {
                taskSource = new UrlDownloadSource((String) target);
            } else {
                throw new Exception("暂不支持target(" + target
                        + ")对应的下载类型 ");
            }
        }
        return taskSource;
    }

}
