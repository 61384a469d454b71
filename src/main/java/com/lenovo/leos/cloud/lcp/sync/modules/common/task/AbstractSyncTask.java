/*
 * Base for sync tasks: execute runs prepare, notifyStart and the subclass's doWork in that order,
 * then settles result from the exception and the chunk counters and reports the finish through
 * trackIfNeeded. HTTP traffic goes through one HttpRequestMachine with this task as interceptor.
 * postData and fetchBytes add byte counts to realFlow and gzipFlow, which travel in every progress
 * bundle. Pilot futures in flight are kept in a list so that cancelFutures can cancel them,
 * whether it is triggered by cancellation or by the NetworkObserver reporting a disallowed
 * network.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.task;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.entity.mime.MultipartEntity;

import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.http.CurrentUriHolder;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.tracking.RootCauseHolder;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.GzipUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.util.ProgressController;
import com.lenovo.leos.cloud.lcp.a.d.error.ErrorCodeMapper;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.auth.UploadFuture;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TrackableTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.ResultCodes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONException;

public abstract class AbstractSyncTask extends TrackableTask implements HttpRequestMachine.RequestInterceptor,
        NetworkObserver.ConnectionListener { 

    /**
     * Holds the futures that runPilot is currently waiting on; addFuture and removeFuture change
     * it under the task's lock.
     */
    private List<UploadFuture> futures = new ArrayList<UploadFuture>();

    protected String username;
    protected SyncDataType taskId;
    protected Context context;
    protected int result = 0;
    protected int step;
    protected long threadId;
    protected long lastOperationTime;

    private HttpRequestMachine requestSender;
    /**
     * The observer reports back to this task, so onNetworkLost and onNetworkNotAllowed below are
     * its callbacks.
     */
    protected NetworkObserver observer = new NetworkObserver(this);

    // 流量统计，随进度一起上报
    private long realFlow;

    /**
     * Counts compressed request bytes plus decompressed response bytes, while realFlow counts the
     * uncompressed request plus the response as received.
     */
    private long gzipFlow;

    // 失败的分块数
    protected int failureCount = 0;

    // 成功的分块数
    protected int successCount = 0;

    // 所有的分块数
    protected int totalCount = 0;

    private boolean cancelled = false;

    // 增加的进度监听器
    protected ProgressController.ProgressListener2 progressListener3 = new ProgressController.ProgressListener2() {
        @Override
        public void onProgress(int progress, int total) {
            if (progressListener != null) {
                Bundle bundle = buildProgressBundle();
                progressListener.onProgress(progress, total, bundle);
            }
        }
    };

    // 进度控制器
    protected ProgressController progressNotifier = new ProgressController(progressListener3);

    public AbstractSyncTask() {
        // Leaves taskId null, so getDataType returns null until a subclass sets it.
        this(null);
    }

    public AbstractSyncTask(SyncDataType taskId) {
        this.taskId = taskId;
        this.context = ContextUtil.getContext();
        assert (this.context != null);
        this.requestSender = new HttpRequestMachine();
        // Registers this task so that shouldRetry and onResponse below act as hooks for its
        // requests.
        this.requestSender.setInterceptor(this);
    }

    protected String sendEntity(UriRoller uriRoller, MultipartEntity entity) throws IOException {
        byte[] retBytes = requestSender.postEntityBinary(uriRoller, entity);
        // Response bytes are decoded as UTF-8; this path adds nothing to the flow counters.
        return new String(retBytes, "UTF-8");
    }

    /**
     * 向服务器发送数据
     */
    protected String postData(UriRoller uriRoller, byte[] postData, boolean isGzip)
            throws IOException {

        byte[] newData;

        if (isGzip) {
            newData = GzipUtil.gzip(postData);
        } else {
            newData = postData;
        }
        // Example with gzip: 1000 bytes compressed to 300 and a 200-byte reply unzipped to 800 add
        // 1000 + 200 = 1200 to realFlow and 300 + 800 = 1100 to gzipFlow.
        realFlow += postData.length;
        gzipFlow += newData.length;
        byte[] retBytes = requestSender.postBinary(uriRoller, newData);
        realFlow += retBytes.length;
        if (isGzip) {
            try {
                retBytes = GzipUtil.gunzipBytes(retBytes);
            } catch (IllegalStateException e) {
                // On this exception retBytes stays as received, so the compressed bytes are the
                // ones counted and decoded below.
                e.printStackTrace();
            }
        }
        gzipFlow += retBytes.length;

        return new String(retBytes, "UTF-8");
    }

    protected HttpResponse fetchResponse(UriRoller uriRoller) throws IOException {
        // Returns the raw response without touching the flow counters.
        return requestSender.sendGet(uriRoller);
    }

    protected String fetchString(UriRoller uriRoller, boolean isGzip) throws IOException {
        byte retBytes[] = fetchBytes(uriRoller, isGzip);
        return new String(retBytes, "UTF-8");
    }

    protected byte[] fetchBytes(UriRoller uriRoller, boolean isGzip) throws IOException {

        byte[] retBytes = requestSender.getBinary(uriRoller);
        realFlow += retBytes.length;

        if (isGzip) {
            // Any exception from gunzipBytes here reaches the caller, unlike in postData.
            retBytes = GzipUtil.gunzipBytes(retBytes);
        }
        gzipFlow += retBytes.length;
        return retBytes;
    }

    /**
     * 执行同步任务
     */
    @Override()
    public void execute() {
        super.execute();
        // getTimeCost measures from this moment, and the value is also stored in Prefs.
        lastOperationTime = System.currentTimeMillis();
        Prefs.putLong("lastOperationTime", lastOperationTime);
        try {
            // If prepare throws, notifyStart and doWork are skipped, but the finally block still
            // settles the result and sends onFinish.
            prepare();
            notifyStart();
            doWork();
        } catch (Exception e) {
            // When isCancelled() is true the result is 1. Otherwise the exception is mapped to an
            // error code.
            result = isCancelled() ? 1 : ErrorCodeMapper.getErrorCode(e);
            // The exception is stored in RootCauseHolder and logged; execute itself never rethrows
            // it.
            RootCauseHolder.setThrowable(e);
            LogUtil2.logError(e);
        } finally {
            // When totalCount is 0 or the chunk counts don't add up, the result is kept, or forced
            // to 1 when isCancelled() is true. When every chunk is counted the result becomes 0 even
            // if some failed. Example: total 5, success 3, failure 2 gives 0.
            if (totalCount == 0 || totalCount != (successCount + failureCount)) {
                setResult(isCancelled() ? 1 : result);
            }
            if (totalCount > 0 && totalCount == (successCount + failureCount)) {
                setResult(0);
            }
            // This must follow the result settling above, because the progress and finish bundles
            // built there carry getResult.
            trackIfNeeded();
            if (ResultCodes.isRetryable(result)) {
                LogUtil2.logError(toString() + ", ERROR RESULT:" + result);
            } else {
                LogUtil2.logInfo(toString() + ", result:" + result + ", cost:" + getTimeCost());
            }
            // When debug logging is on and the result is a conflict, the log is uploaded with the
            // fixed tag passed here.
            if (LogUtil2.isDebugEnabled() && ResultCodes.isConflict(result)) {
                LogUtil2.uploadLog("\u8ba4\u8bc1\u5931\u8d25\u7684\u81ea\u52a8\u53cd\u9988", true);
            }
            LogUtil2.logTagged("roller", "last uri:" + CurrentUriHolder.getCurrentUri());
        }
    }

    protected void prepare() throws CancelException, IOException, JSONException {
    }

    protected abstract void doWork() throws SyncException, SyncException2, IOException,
            JSONException;

    protected void setStep(int step) {
        this.step = step;
    }

    protected int getStep() {
        return this.step;
    }

    /**
     * Steps compare as numbers: with step 3, reachedStep(2) and reachedStep(3) are true and
     * reachedStep(4) is false.
     */
    protected boolean reachedStep(int step) {
        return getStep() >= step;
    }

    /**
     * Builds a new Bundle on each call with the step, the current result, the username and both
     * flow counters, so each listener call sees a snapshot.
     */
    public Bundle buildProgressBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("progressstate", getStep());
        bundle.putInt("result", getResult());
        bundle.putString("username", getUsername());
        bundle.putLong("real_flow", realFlow);
        bundle.putLong("gzip_flow", gzipFlow);
        return bundle;
    }

    /**
     * Dropped while isCancelled() is true or no listener is set. percent is truncated to an int and
     * the total is always 100.
     */
    protected void reportProgress(float percent) {
        if (!isCancelled() && progressListener != null) {
            Bundle bundle = buildProgressBundle();
            progressListener.onProgress((int) percent, 100L, bundle);
        }
    }

    /**
     * Sends the caller's bundle as it is, without adding the status fields.
     */
    protected void reportProgress(float percent, Bundle bundle) {
        if (!isCancelled() && progressListener != null) {
            progressListener.onProgress((int) percent, 100L, bundle);
        }
    }

    protected void notifyStart() {
        // Records the running thread so that trackIfNeeded can pass it to
        // HttpRequestMachine.enableThread at the end.
        threadId = Thread.currentThread().getId();
        Bundle bundle = buildProgressBundle();
        if (progressListener != null) {
            progressListener.onStart(bundle);
        }
    }

    @Override()
    protected void trackIfNeeded() {
        // Sends 100 before onFinish, unless isCancelled() is true.
        reportProgress(100f);
        HttpRequestMachine.enableThread(threadId);
        Bundle bundle = buildProgressBundle();
        if (progressListener != null) {
            progressListener.onFinish(bundle);
        }

        super.trackIfNeeded();
    }

    public String getUsername() {
        // The username is filled lazily from AppIdentity on first use, so a subclass can set it
        // beforehand to override it.
        if (username == null) {
            this.username = AppIdentity.getHostId();
        }
        return username;
    }

    @Override()
    public int getResult() {
        return this.result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override()
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override()
    public SyncDataType getDataType() {
        return this.taskId;
    }

    public HttpRequestMachine getRequestSender() {
        return this.requestSender;
    }

    @Override
    public boolean shouldRetry(HttpRequestBase request, Exception ex) {
        // Answers false for every request and exception unless a subclass overrides it.
        return false;
    }

    @Override
    public void onResponse(HttpRequestBase request, HttpResponse response) {
    }

    @Override
    public void onNetworkLost() {
        // Sends progress -1 with paused set to true in the status bundle; like other progress, it
        // is dropped while isCancelled() is true.
        Bundle bundle = buildProgressBundle();
        bundle.putBoolean("paused", true);
        reportProgress(-1, bundle);
    }

    @Override
    public void onNetworkNotAllowed() {
        // The observer calls this when the current network is not allowed for the strategy; every
        // listed future is then cancelled.
        cancelFutures();
    }

    /**
     * Throws only when isCancelled() is true, and sets result to 1 first.
     */
    protected void checkCancelled() throws CancelException {
        if (isCancelled()) {
            result = 1;
            throw new CancelException();
        }
    }

    protected void cancelFutures() {

        try {
            LogUtil2.logTagged("download", "size:" + futures.size());
            // Iterates over a copy, so addFuture or removeFuture on other threads can't disturb
            // the loop.
            List<UploadFuture> tmpFutureList = new ArrayList<UploadFuture>(futures);
            for (final UploadFuture future : tmpFutureList) {
                // Each cancel runs on its own new thread, so the caller does not wait for any
                // future to stop.
                new Thread() {
                    public void run() {
                        try {
                            future.cancel(true);
                            LogUtil2.logTagged("download", "future:" + future + ",");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected UploadFuture.TaskResult runPilot(UploadFuture uf) {
        // The future is listed only while getResult runs, so cancelFutures can reach it during
        // that wait.
        addFuture(uf);
        UploadFuture.TaskResult result = uf.getResult();
        removeFuture(uf);
        return result;
    }

    protected synchronized void addFuture(UploadFuture uf) {
        futures.add(uf);
        LogUtil2.logTagged("download", "addFuture:" + uf + "," + isCancelled());
        // A future added while isCancelled() is true is cancelled at once, together with any others
        // still listed.
        if (isCancelled()) {
            cancelFutures();
        }
    }

    protected synchronized void removeFuture(UploadFuture uf) {
        futures.remove(uf);
        LogUtil2.logTagged("download", "remove:" + uf + "," + isCancelled());
    }

    @Override
    public long getTimeCost() {
        // Gives the elapsed milliseconds since execute began; before execute runs,
        // lastOperationTime is 0 and the value equals the current time.
        return System.currentTimeMillis() - lastOperationTime;
    }

    protected int parseResult(UploadFuture.TaskResult taskResult) {
        int result = PilotResultHandler.handleResult(taskResult);
        // A handler result of 1 while isCancelled() is false is reported as 699 instead.
        if (result == 1 && !isCancelled()) {
            LogUtil2.logDebug("TrackableTask", "TimeOut cancel Task. set result RESULT_ERROR_NETWORK");
            result = 699;
        }
        return result;
    }

}
