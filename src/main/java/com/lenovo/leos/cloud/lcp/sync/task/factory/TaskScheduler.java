/*
 * Allows at most one running task per sync id. submit refuses an id whose getId() is already in
 * taskMap. It then builds the task through the subclass's createTask, attaches the listener and
 * resolver, records the task and hands it to TaskExecutor. When the task finishes or throws, the
 * background run removes the entry and releases the UsageCounter under the scheduler's lock. That
 * is the same lock submit holds, so a duplicate check and insert cannot interleave with a removal.
 */
package com.lenovo.leos.cloud.lcp.sync.task.factory;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.api.ConflictResolver;
import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.util.TaskExecutor;
import com.lenovo.leos.cloud.lcp.util.UsageCounter;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedSyncTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TaskScheduler {
    /**
     * Holds each task from the moment submit records it until the task's finally block removes it;
     * keys are the submitted ids.
     */
    private Map<SyncDataType, SyncTask> taskMap = new ConcurrentHashMap<SyncDataType, SyncTask>();
    protected Context context = ContextUtil.getContext();

    public TaskScheduler() {
        assert context != null;
    }

    /**
     * 将任务交给后台执行
     */
    public synchronized void submit(SyncDataType taskId, SyncListener listener,
                                    ConflictResolver resolver) throws UnsupportedSyncTaskException, UnsupportedTaskTypeException {
        ensureNoDuplicate(taskId);
        SyncTask task = createTask(taskId);
        requireTask(task);
        task.setProgressListener(listener);
        task.setProblemResolver(resolver);
        // The entry goes in before runTask queues the job, so a second submit for the same id is
        // refused even while the first task is still waiting in the executor.
        taskMap.put(taskId, task);
        runTask(taskId, task);
    }

    /**
     * 检查同类任务是否已在运行中
     */
    protected void ensureNoDuplicate(SyncDataType taskId) throws UnsupportedTaskTypeException {
        Iterator<SyncDataType> itr = taskMap.keySet().iterator();
        while (itr.hasNext()) {
            SyncDataType existsTaskId = itr.next();
            // Matching is by getId() rather than by the SyncDataType object, so two TaskIds reporting
            // the same id block each other.
            if (existsTaskId.getId() == taskId.getId()) {
                throw new UnsupportedTaskTypeException();
            }
        }
    }

    /**
     * 创建任务非空校验
     */
    protected void requireTask(SyncTask task) throws UnsupportedSyncTaskException {
        if (task == null) {
            throw new UnsupportedSyncTaskException();
        }

    }

    /**
     * 运行任务
     */
    private void runTask(final SyncDataType taskId, final SyncTask task) {
        // The count is acquired before queuing and released only in the run's finally block. So it
        // covers the time a task waits in the queue as well as the time it runs.
        UsageCounter.getInstance().acquire();
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.execute(); // 同步逻辑主入口
                } finally {
                    synchronized (TaskScheduler.this) {
                        taskMap.remove(taskId);
                        UsageCounter.getInstance().release();
                    }
                }
            }
        });
    }

    /**
     * 由子类来决定创建具体类型的任务，基类只管调用
     */
    protected abstract SyncTask createTask(SyncDataType taskId);

}
