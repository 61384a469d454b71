/*
 * Tracks a set of transfer tasks as one Future. getResult waits on each task in turn and collects
 * every failure and each task's result string into a TaskResult, which is computed once and
 * cached. isDone polls the tasks and latches true once all have finished. The failed factory
 * builds an already finished future carrying one exception, which CosClient returns instead of
 * throwing.
 */
package com.lenovo.leos.cloud.lcp.auth;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.transfer.segment.TransferTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 用于提交上传或下载任务的Future对象，维护整个任务的完成状态。
 */
public class UploadFuture implements Future {

    /**
     * Aggregate outcome: exceptions raised while awaiting tasks, plus one result string per task
     * in task order.
     */
    public static class TaskResult {
        private List<Exception> exceptions = new ArrayList<Exception>();
        private CosObject uploadObject;
        private List<String> urls = new ArrayList<String>();
        /**
         * Number of tasks; hasCapacity compares the exception count with it.
         */
        private int threadCount;

        public TaskResult(CosObject uploadObject, int threadCount) {
            this.uploadObject = uploadObject;
            this.threadCount = threadCount;
        }

        public List<Exception> getExceptions() {
            return exceptions;
        }

        public void addException(Exception exception) {
            exceptions.add(exception);
        }

        public void addUrl(String pilotUrl) {
            urls.add(pilotUrl);
        }

        public List<String> getUrls() {
            return urls;
        }

        /**
         * True while fewer tasks failed than exist: 3 tasks with 2 exceptions gives true, 3 with 3
         * gives false. A future from failed uses 0 with one exception, so it gives false.
         */
        public boolean hasCapacity() {
            return exceptions.size() < threadCount;
        }

    }

    private volatile TaskResult result = null;
    private volatile boolean cancelled = false;
    private volatile boolean done = false;
    /**
     * Never null: a null list becomes an empty one in the constructor.
     */
    private final List<TransferTask> tasks;
    private final CosObject uploadObject;

    public UploadFuture(CosObject uploadObject, List<TransferTask> multiTasks) {
        this.uploadObject = uploadObject;
        if (multiTasks == null) {
            this.tasks = Collections.emptyList();
        } else {
            this.tasks = multiTasks;
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean success = true;
        for (TransferTask task : tasks) {
            task.cancel(mayInterruptIfRunning);
            success = false;
        }
        this.cancelled = true;
        return success;
    }

    public TaskResult getResult() {
        // The volatile field lets a finished result be read without locking; the second check
        // inside the lock keeps two callers from awaiting the tasks twice.
        if (result != null) {
            return result;
        } else {
            synchronized (this) {
                if (result != null) {
                    return result;
                }
                TaskResult r = new TaskResult(uploadObject, tasks.size());
                for (TransferTask task : tasks) {
                    try {
                        // Blocks until this task finishes; a failure is recorded instead of
                        // thrown, and the task's result is still added, so urls holds one entry
                        // per task.
                        task.await();
                    } catch (Exception e) {
                        r.addException(e);
                    }
                    r.addUrl(task.getResult());
                }
                Log.e("findtime", "PilotResult.get:" + System.currentTimeMillis());
                // Published only after every task has been awaited, so other threads never see a
                // partial result.
                result = r;
                return result;
            }
        }
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        // Blocks like getResult; task failures appear inside the TaskResult rather than as an
        // ExecutionException.
        return getResult();
    }

    public TaskResult getResultWithTimeout(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        throw new IllegalStateException("没有被实现");
    }

    @Override
    public Object get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return getResultWithTimeout(timeout, unit);

    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public boolean isDone() {
        // Once every task reports done the flag latches; with no tasks it becomes true on the
        // first call.
        if (!done) {
            for (TransferTask task : tasks) {
                if (!task.isDone()) {
                    return false;
                }
            }
            done = true;
        }
        return done;
    }

    public static UploadFuture failed(Exception e) {
        UploadFuture blockingUploader = new UploadFuture(null, null);
        TaskResult r = new TaskResult(null, 0);
        r.getExceptions().add(e);
        // The result is preset so getResult returns it at once without waiting.
        blockingUploader.result = r;
        blockingUploader.cancelled = false;
        blockingUploader.done = true;
        return blockingUploader;
    }
}
