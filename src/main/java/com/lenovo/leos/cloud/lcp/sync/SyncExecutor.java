/*
 * Contract for running sync tasks. execute takes task types and may reject them with either
 * exception. Listeners and conflict resolvers are registered per data type and apply to the tasks
 * executed later.
 */
package com.lenovo.leos.cloud.lcp.sync;

import com.lenovo.leos.cloud.lcp.api.ConflictResolver;
import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedSyncTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;

public interface SyncExecutor {

    /**
     * 执行任务列表
     *
     * @param syncTaskIDs 任务列表
     */
    void execute(SyncDataType.SyncTaskType... syncTaskIDs) throws UnsupportedSyncTaskException, UnsupportedTaskTypeException;


    /**
     * 设置任务进度通知器
     */
    void setListener(SyncDataType taskId, SyncListener listener);

    
    /**
     * 设置任务执行过程中出现问题的处理器
     */
    void setProblemResolver(SyncDataType taskId, ConflictResolver problemResolver);


}
