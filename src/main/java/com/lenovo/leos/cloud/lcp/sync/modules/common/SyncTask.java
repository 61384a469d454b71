/*
 * Contract for one runnable sync job: execute runs it, and a listener and conflict resolver are
 * injected through setters. Afterwards the caller reads a result code, the elapsed time and the
 * data type.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common;

import com.lenovo.leos.cloud.lcp.api.ConflictResolver;
import com.lenovo.leos.cloud.lcp.api.SyncListener;

public interface SyncTask {


     void execute();
     SyncDataType getDataType();
     boolean isCancelled();

     
     void setProgressListener(SyncListener progressListener);
     void setProblemResolver(ConflictResolver problemResolver);

     int getResult();
     
     long getTimeCost();
}
