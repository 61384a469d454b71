/*
 * Base executor that stores a listener and a conflict resolver per data type. It hands each task
 * to a TaskScheduler together with the pair looked up for that task. Subclasses assign taskRunner
 * and override execute, which here always throws.
 */
package com.lenovo.leos.cloud.lcp.sync.executor;

import com.lenovo.leos.cloud.lcp.api.ConflictResolver;
import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.sync.SyncExecutor;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedSyncTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.task.factory.TaskScheduler;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSyncExecutor implements SyncExecutor {
    protected Map<SyncDataType, SyncListener> listeners = new HashMap<SyncDataType, SyncListener>();
    protected Map<SyncDataType, ConflictResolver> problemResolvers = new HashMap<SyncDataType, ConflictResolver>();
    protected SyncListener defaultListener;

    @Override
    public void execute(SyncDataType.SyncTaskType... syncTaskIDs) throws UnsupportedSyncTaskException, UnsupportedTaskTypeException {
        throw new UnsupportedSyncTaskException();
    }

    /**
     * Submits tasks in argument order; an empty argument submits nothing. taskRunner must be
     * assigned first, or the first submit throws NullPointerException.
     */
    protected void runTasks(SyncDataType... taskIDs) throws UnsupportedSyncTaskException, UnsupportedTaskTypeException {
        for (SyncDataType taskID: taskIDs) {
            taskRunner.submit(taskID, getListener(taskID), getProblemResolver(taskID));
        }
    }

    protected TaskScheduler taskRunner;

    /**
     * A non-null defaultListener takes precedence over every per-type listener. Otherwise the
     * per-type listener is returned, or null if none is registered.
     */
    protected SyncListener getListener(SyncDataType taskID) {
        return defaultListener != null? defaultListener : listeners.get(taskID);
    }

    @Override
    public void setListener(SyncDataType taskId, SyncListener listener) {
        // Passing null unregisters the type instead of storing a null entry.
        if (listener == null) {
            listeners.remove(taskId);
        } else {
            listeners.put(taskId, listener);
        }
    }

    @Override
    public void setProblemResolver(SyncDataType taskId, ConflictResolver problemResolver) {
        if (problemResolver != null) {
            problemResolvers.put(taskId, problemResolver);
        } else {
            problemResolvers.remove(taskId);
        }
    }

    /**
     * Returns null when no resolver is registered for the type.
     */
    protected ConflictResolver getProblemResolver(SyncDataType taskID) {
        return problemResolvers.get(taskID);
    }

}
