/*
 * Holds one user's metadata cache: pending writes and deletes keyed by server id, every loaded
 * record keyed by server id, and one two-way id map per record type.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.cache;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.BiMap;

import java.util.HashMap;
import java.util.Map;

public class CacheState {
    public String userName;
    public Map<Long, SyncMetadata> modified;
    public Map<Long, SyncMetadata> deleted;
    public Map<Long, SyncMetadata> metadataBySid;

    /**
     * Keyed by local id, with the server id as the value, as BirthdayCacheManager fills them.
     */
    public BiMap<Long, Long> birthdaySids;
    public BiMap<Long, Long> calendarSids;
    public BiMap<Long, Long> otherSids;

    public CacheState(String userName) {
        // Empty or null names become "default", the same rule BirthdayCacheManager applies when it
        // compares users.
        this.userName = (TextUtils.isEmpty(userName)) ? "default" : userName;
        this.modified = new HashMap<Long, SyncMetadata>();
        this.deleted = new HashMap<Long, SyncMetadata>();
        this.metadataBySid = new HashMap<Long, SyncMetadata>();

        this.birthdaySids = new BiMap<Long, Long>();
        this.calendarSids = new BiMap<Long, Long>();
        this.otherSids = new BiMap<Long, Long>();
    }

}
