/*
 * Worker that downloads byte ranges of one resource alongside sibling tasks sharing the same
 * ReadOdometer and OutputPipe. run claims ranges until the odometer is done, fetches each with an
 * HTTP GET shaped by the TaskAssistant, and streams the body into the pipe at the range's own
 * offsets. setFuture must have been called before isDone, await or cancel. The result is the
 * string form of CurrentUriHolder's current URI, or empty.
 */
package com.lenovo.leos.cloud.lcp.transfer.segment;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.http.CurrentUriHolder;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.http.UriRoller;
import com.lenovo.leos.cloud.lcp.transfer.pipe.OutputPipe;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.protocol.HTTP;

public class ReadTask implements TransferTask{
    private volatile boolean cancelled = false;
    private TaskAssistant assistant;
    private ReadOdometer readOdometer;
    private OutputPipe<Serializable> outputPipe;
    private String result;
    private Future<String> future;
    private Long threadId;


    @Override
    public String call() throws Exception {
        return run();
    }

    public void setFuture(Future<String> future) {
        this.future = future;
    }

    public ReadTask(TaskAssistant taskAssistant, ReadOdometer readOdometer, OutputPipe<Serializable> outputPipe) {
        this.assistant = taskAssistant;
        this.readOdometer = readOdometer;
        this.outputPipe = outputPipe;
    }

    public String run() throws Exception {
        Thread currentThread;
        long[] odo;
        try {
            currentThread = Thread.currentThread();
            threadId = currentThread.getId();
            // Registers this thread before any request. cancel reverses this using the stored id,
            // and skips that step while run has not started and the id is still null.
            HttpRequestMachine.enableThread(threadId);
            while( ! readOdometer.isDone()){
                if (currentThread.isInterrupted() || cancelled) {
                    throw new InterruptedException("User cancelled");
                }
                odo = readOdometer.nextPart();
                if (odo != null) {
                    downloadSegment(odo);
                    continue;
                }
                // All remaining ranges are claimed by other workers. Polling once a second lets
                // this worker pick up a range that another worker releases after a failure.
                Thread.sleep(1000);
            }
        } finally {
            // Set in finally so that getResult has a value even when the loop ends through an
            // exception or cancellation.
            result = CurrentUriHolder.getCurrentUri() == null ? "" : CurrentUriHolder.getCurrentUri().toString();
        }
        return result;
    }

    private void downloadSegment(final long[] odo) throws Exception {
        InputStream is = null;

        try {
            HttpRequestMachine httpMachine = new HttpRequestMachine();
            HttpResponse httpResponse;


            UriRoller uriRoller = assistant.getUriRoller();
            long start = odo[0];
            // Range {3, 6} gives start 3 and length 3, because the odometer's end offset is
            // exclusive.
            long length = (odo[1] - odo[0]);
            HttpRequestMachine.RequestInterceptor requestInterceptor = assistant.createRequest(start, length);
            httpMachine.setInterceptor(requestInterceptor);

            httpResponse = httpMachine.sendGet(uriRoller);

            String log = "request " + uriRoller.rollUri(null) + " : "
                    + odo[0] + "-" + odo[1] + "/" + length + "  ResponseLength:"
                    + String.valueOf(httpResponse.getFirstHeader(HTTP.CONTENT_LEN));

            Log.d("ReadTask", log);
            LogUtil2.logInfoWithTag("ReadTask", log);
            is = AndroidHttpClient.getUngzippedContent(httpResponse.getEntity());

            writeSegment(odo, is);

        } catch (Exception e1) {
            LogUtil2.logWarning(e1);
            // Rethrowing ends run's loop and fails this task's Future.
            throw e1;
        } finally {
            // Dropping the claim on every exit lets the odometer hand out an unfinished range
            // again, to this worker or another.
            readOdometer.releasePart(odo[1]);
            IoUtil.closeQuietly(is);
        }

    }

    /**
     * Writes each chunk at its absolute offset, starting from the range's start; for example,
     * chunks of 8192 and 100 bytes from start 3 go to offsets 3 and 8195. The pipe is flushed
     * before a cancellation is thrown, and finishDownload runs on every exit.
     */
    private void writeSegment(long[] odo, InputStream is) throws IOException, InterruptedException {
        try {
            byte[] buffer = new byte[8 * 1024];
            int realSize;
            long offsetInPipe = odo[0];
            realSize = is.read(buffer);
            while (realSize >= 0) {
                outputPipe.write(buffer,offsetInPipe,realSize);
                if (cancelled) {
                    outputPipe.flush();
                    throw new InterruptedException("User cancelled");
                }
                offsetInPipe += realSize;
                realSize = is.read(buffer);
            }

        } finally {
            outputPipe.finishDownload();
        }
    }

    public Long getThreadId() {
        return threadId;
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public String await() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        Long threadId = getThreadId();
        if (threadId!= null){
            HttpRequestMachine.disableThread(threadId);
        }
        future.cancel(mayInterruptIfRunning);
    }

    @Override
    public String getResult() {
        return result;
    }
}
