/*
 * Contract for rows of the sync table: version check, insert, lookup by user name, and delete or
 * update by local id.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.store;

import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.SyncMetadata;

import java.util.List;

public interface SyncMetadataDao {

    int queryVersion();
    
    long insert(SyncMetadata data);

    List<SyncMetadata> getByUserName(String username);

    void delete(long localId);

    int update(SyncMetadata data);
}
