/*
 * Keeps one shared in-memory view of sync metadata for one user at a time and queues changes for
 * the database. The metadata links local ids to server ids for three record kinds. Every lookup,
 * put and remove first calls ensureLoaded, which runs loadUser and populateCache when the account
 * differs. Put and remove calls then move records between the modified and deleted maps, and
 * flushToDatabase writes those maps out. All state sits in one static CacheState, so a user switch
 * replaces it and drops any unflushed changes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.birthday.cache;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.BirthdayCache;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.SyncMetadata;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.SyncMetadataDao;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.SyncMetadataProviderDao;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

import java.util.List;

public class BirthdayCacheManager {
    /**
     * Null until the first load; loadUser and populateCache replace it as a whole rather than
     * clearing it in place.
     */
    private static CacheState cache = null;

    private BirthdayCacheManager() {
    }

    /**
     * Type 1 lookup: returns the server id mapped to a local birthday id, or null when none is
     * mapped.
     */
    public static Long findBirthdaySid(String currentUser, Long birthdayUid) {
        ensureLoaded(currentUser);
        return cache.birthdaySids.get(birthdayUid);
    }

    /**
     * Metadata is written before the id mapping, so the two stay in step; type code 1 marks the
     * record as a birthday.
     */
    public static void putBirthdaySid(String currentUser, Long birthdayUid, Long birthdaySid, String birthdayChecksum) {
        ensureLoaded(currentUser);
        storeMetadata(birthdayUid, birthdaySid, 1, birthdayChecksum);
        cache.birthdaySids.put(birthdayUid, birthdaySid);
    }

    /**
     * A uid with no mapping is ignored. Otherwise the metadata is queued for deletion before the
     * mapping is dropped. A mapping that has no metadata only loses the mapping.
     */
    public static void removeBirthdaySid(String currentUser, Long birthdayUid) {
        ensureLoaded(currentUser);
        Long birthdaySid = cache.birthdaySids.get(birthdayUid);
        if (birthdaySid != null) {
            SyncMetadata meta = cache.metadataBySid.get(birthdaySid);
            markDeleted(meta);
            cache.birthdaySids.removeByKey(birthdayUid);
        }
    }

    public static Long findCalendarSid(String currentUser, Long eventUid) {
        ensureLoaded(currentUser);
        return cache.calendarSids.get(eventUid);
    }

    /**
     * Resolves in two steps through findCalendarSid, e.g. uid 7 → sid 42 → the metadata stored
     * under 42; a null at either step returns null.
     */
    public static SyncMetadata findCalendarMetadata(String currentUser, Long eventUid) {
        ensureLoaded(currentUser);
        SyncMetadata metadata = null;
        Long eventSid = findCalendarSid(currentUser, eventUid);
        if (eventSid != null) {
            metadata = cache.metadataBySid.get(eventSid);
        }
        return metadata;
    }

    /**
     * Works like putBirthdaySid but tags the record with type code 2.
     */
    public static void putCalendarSid(String currentUser, Long eventUid, Long eventSid, String calendarChecksum) {
        ensureLoaded(currentUser);
        storeMetadata(eventUid, eventSid, 2, calendarChecksum);
        cache.calendarSids.put(eventUid, eventSid);
    }

    public static void removeCalendarSid(String currentUser, Long eventUid) {
        ensureLoaded(currentUser);
        Long eventSid = cache.calendarSids.get(eventUid);
        if (eventSid != null) {
            SyncMetadata meta = cache.metadataBySid.get(eventSid);
            markDeleted(meta);
            cache.calendarSids.removeByKey(eventUid);
        }
    }

    /**
     * Type 3 lookups follow the same pattern as the birthday and calendar ones.
     */
    public static Long findOtherSid(String currentUser, Long otherUid) {
        ensureLoaded(currentUser);
        return cache.otherSids.get(otherUid);
    }

    public static void removeOtherSid(String currentUser, Long otherUid) {
        ensureLoaded(currentUser);
        Long otherSid = cache.otherSids.get(otherUid);
        if (otherSid != null) {
            SyncMetadata meta = cache.metadataBySid.get(otherSid);
            markDeleted(meta);
            cache.otherSids.removeByKey(otherUid);
        }
    }

    public static SyncMetadata findMetadata(String currentUser, Long sid) {
        ensureLoaded(currentUser);
        return cache.metadataBySid.get(sid);
    }

    /**
     * Queues the record for writing and cancels any pending delete of the same sid. It leaves
     * metadataBySid and the id maps alone, so later lookups do not see it. A null argument does
     * nothing. It skips ensureLoaded, so a cache must already be loaded.
     */
    public static void cacheMetadata(SyncMetadata metadata) {
        if (metadata != null) {
            cache.modified.put(metadata.getSid(), metadata);
            cache.deleted.remove(metadata.getSid());
        }
    }

    /**
     * Drops the id mapping for the record's type by its client id, then queues the record for
     * deletion; a type outside 1–3 is only queued. The argument must not be null, and a loaded
     * cache is assumed.
     */
    public static void removeMetadata(SyncMetadata metadata) {
        int type = metadata.getType();
        if (type == 1) {
            cache.birthdaySids.removeByKey(metadata.getCid());
        } else if (type == 2) {
            cache.calendarSids.removeByKey(metadata.getCid());
        } else if (type == 3) {
            cache.otherSids.removeByKey(metadata.getCid());
        }
        markDeleted(metadata);
    }

    /**
     * Reuses the metadata already stored under the same sid, so repeated puts update one object
     * instead of adding copies.
     */
    private static void storeMetadata(Long uid, Long sid, int type, String checksum) {
        SyncMetadata metadata = cache.metadataBySid.get(sid);
        if (metadata == null) {
            // brand new record
            metadata = new SyncMetadata();
            cache.metadataBySid.put(sid, metadata);
        }

        // update metadata
        metadata.setCid(uid.longValue());
        metadata.setSid(sid.longValue());
        metadata.setType(type);
        // extra3 is overwritten only while content checksums are switched on; otherwise it keeps
        // its previous value.
        if (SyncMetadata.contentCrcEnabled) {
            metadata.setExtra3(checksum);
        }
        // The user name is read under the same class lock that ensureLoaded holds while it swaps
        // the cache.
        synchronized (BirthdayCacheManager.class) {
            metadata.setUserName(cache.userName);
        }

        // Adding to modified and removing from deleted keeps each sid in at most one of the two
        // maps; markDeleted does the reverse.
        cache.modified.put(sid, metadata);
        cache.deleted.remove(sid);
    }

    /**
     * Also removes the record from metadataBySid, so findMetadata returns null for that sid while
     * flushToDatabase still sees the record.
     */
    private static void markDeleted(SyncMetadata metadata) {
        if (metadata != null) {
            cache.deleted.put(metadata.getSid(), metadata);
            cache.modified.remove(metadata.getSid());
            cache.metadataBySid.remove(metadata.getSid());
        }
    }

    /**
     * Reloads when nothing is loaded or the cached user differs, compared ignoring case. A failed
     * load is only logged, and leaves an empty cache for this user.
     */
    private static void ensureLoaded(String currentUser) {
        synchronized (BirthdayCacheManager.class) {
            // Empty and null users both become "default", as in loadUser and CacheState, so
            // switching between null and "" never triggers a reload.
            String userName = TextUtils.isEmpty(currentUser) ? "default" : currentUser;
            if (cache == null || cache.userName == null || !cache.userName.equalsIgnoreCase(userName)) {
                try {
                    loadUser(currentUser);
                } catch (SyncException e) {
                    LogUtil2.logError(e);
                }
            }
        }
    }

    /**
     * 清空缓存后从数据库加载指定用户的同步元数据
     */
    public static void loadUser(String currentUser) throws SyncException {
        // The other birthday cache is cleared first, so it is emptied even when the database read
        // below fails.
        BirthdayCache.clearAll();
        currentUser = TextUtils.isEmpty(currentUser) ? "default" : currentUser;
        SyncMetadataDao metadataDao = new SyncMetadataProviderDao();
        // Only a null list counts as a read failure; an empty list succeeds and yields an empty
        // cache.
        List<SyncMetadata> metadataList = metadataDao.getByUserName(currentUser);
        if (metadataList != null) {
            populateCache(currentUser, metadataList);
        } else {
            // An empty state for this user replaces the old one, as the other cache was cleared.
            cache = new CacheState(currentUser);
            final String errorString = "没能正确读取到生日提醒私有数据";
            Log.e("LcpCalendarTask", errorString);
            throw new SyncException(errorString);
        }
    }

    /**
     * 将同步元数据按类型分类缓存
     */
    private static void populateCache(String currentUser, List<SyncMetadata> metadataList) {
        // A fresh state replaces any previous user's maps and pending changes.
        cache = new CacheState(currentUser);

        for (SyncMetadata metadata : metadataList) {
            Long cid = metadata.getCid();
            Long sid = metadata.getSid();
            cache.metadataBySid.put(sid, metadata);
            // Metadata of any other type stays in metadataBySid but gets no id mapping; a repeated
            // sid overwrites the earlier entry.
            switch (metadata.getType()) {
                case 1:
                    cache.birthdaySids.put(cid, sid);
                    break;
                case 2:
                    cache.calendarSids.put(cid, sid);
                    break;
                case 3:
                    cache.otherSids.put(cid, sid);
                    break;
            }
        }

        LogUtil2.logTagged("LcpCalendarTask", "从数据库中读取用户[" + currentUser + "]生日提醒私有数据成功");
    }

    /**
     * 将缓存中待删除和待修改的数据写入数据库
     */
    public static void flushToDatabase(String currentUser) {
        // Does nothing before the first load. The maps are not cleared after writing, so a second
        // call repeats the same deletes and updates.
        if (cache != null) {
            SyncMetadataDao metadataDao = new SyncMetadataProviderDao();

            // 1.删除要删除从数据库中删除的
            for (SyncMetadata deleted : cache.deleted.values()) {
                // A localId of 0 or less means the row was never inserted, so there is nothing to
                // delete.
                long id = deleted.getLocalId();
                if (id > 0) {
                    metadataDao.delete(id);
                }
            }

            // 改变已经存在的或新的数据
            for (SyncMetadata metadata : cache.modified.values()) {
                // A positive localId marks a row that is already stored; all others are inserted.
                if (metadata.getLocalId() > 0) {
                    // existing records
                    metadataDao.update(metadata);
                } else {
                    // new records
                    long id = metadataDao.insert(metadata);
                    // Storing the new row id makes the next flush update this row instead of
                    // inserting it again.
                    if (id > 0) {
                        metadata.setLocalId(id);
                    }
                }
            }

            LogUtil2.logTagged("LcpCalendarTask", "用户[" + currentUser + "]日历生日提醒私有数据成功写入数据库");
        }
    }

}
