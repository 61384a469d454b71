/*
 * Singleton executor that uses a TaskFactory as its scheduler and runs the requested task types
 * through the inherited runTasks.
 */
package com.lenovo.leos.cloud.lcp.sync.executor;

import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedSyncTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.task.factory.TaskFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;

public final class DefaultSyncExecutor extends AbstractSyncExecutor {

    private static DefaultSyncExecutor instance;

    private DefaultSyncExecutor() {
        taskRunner = new TaskFactory();
    }


    /**
     * Created lazily on the first call, without locking.
     */
    public static DefaultSyncExecutor getInstance() {
        if (instance == null) {
            instance = new DefaultSyncExecutor();
        }
        return instance;
    }


    /**
     * Unlike the base class, this submits every given task instead of throwing.
     */
    @Override
    public void execute(SyncDataType.SyncTaskType... syncTaskIDs) throws UnsupportedSyncTaskException, UnsupportedTaskTypeException {
        runTasks(syncTaskIDs);
    }
}
