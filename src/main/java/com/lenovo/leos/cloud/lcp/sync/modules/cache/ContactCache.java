/*
 * Keeps a process-wide, in-memory cache of contact sync state for one account and stores it as
 * three serialized files in app-private storage. A PhotoTable holds two cid-to-sid BiMaps and a
 * version index, and two maps keyed by contact id hold photo checksums and portrait checksums.
 * Every accessor first calls ensureUser, which loads all three files on first use. It replaces all
 * three structures with empty ones when a non-empty account name differs, ignoring case, from the
 * table's userName. Changes live only in memory until saveAll writes them back, and a missing or
 * unreadable file yields an empty structure.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.util.IoUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.AdlerChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.BiMap;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.PhotoChecksum;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.model.PhotoTable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public final class ContactCache {

    /**
     * All state is static, so the private constructor keeps the class from being instantiated.
     */
    private ContactCache() {}

    // SID and version data
    private static PhotoTable syncData = null;

    // Checksum data
    private static Map<Integer, PhotoChecksum> checksumMap = null;

    // Contact portrait data
    private static Map<Integer, AdlerChecksum> contactPortraits = null;

    /**
     * Reads the pathToId map keyed by contact id, and returns null when no sid is recorded for
     * that contact.
     */
    public synchronized static String getSid(int cid, String uid) {
        ensureUser(uid);
        return syncData.pathToId.get(cid);
    }

    public synchronized static void setSid(int cid, String sid, String uid) {
        ensureUser(uid);
        syncData.pathToId.put(cid, sid);
    }

    public synchronized static void removeSid(int cid, String uid) {
        ensureUser(uid);
        syncData.pathToId.removeByKey(cid);
    }

    /**
     * Update the local version index.
     *
     * @param cid    the contact id.
     * @param version    the local sync version.
     * @param uid    the username / accountname.
     */
    public static void setVersion(int cid, int version, String uid) {
        ensureUser(uid);
        // indexMap is treated as possibly null, so it is created on demand before any read, write
        // or clear.
        ensureVersionMap();
        syncData.indexMap.put(cid, version);
    }

    /**
     * Get the local version index record.
     *
     * @param cid    the contact id.
     * @param uid    the user name / accountName.
     * @return the local version of the contact, or null if none is recorded.
     */
    public static Integer getVersion(int cid, String uid) {
        ensureUser(uid);
        ensureVersionMap();
        return syncData.indexMap.get(cid);
    }

    /**
     * Clear the local version index records.
     *
     * @param uid    the user name / accountName.
     */
    public static void clearVersions(String uid) {
        ensureUser(uid);
        ensureVersionMap();
        // Empties only the version index; both sid maps keep their entries.
        syncData.indexMap.clear();
    }

    private static void ensureVersionMap() {
        if (syncData.indexMap == null) {
            syncData.indexMap = new HashMap<Integer, Integer>();
        }
    }

    /**
     * Returns a copy, so changes the caller makes do not reach the cache; the checked clone
     * exception is rethrown unchecked.
     */
    public synchronized static BiMap<Integer, String> getSidMap(String uid) {
        ensureUser(uid);
        try {
            return syncData.idToPath.copy();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized static boolean hasSids(String uid) {
        ensureUser(uid);
        // True once idToPath holds at least one entry.
        return syncData.idToPath.size() != 0;
    }

    public synchronized static String getCachedSid(int cid, String uid) {
        ensureUser(uid);
        return syncData.idToPath.get(cid);
    }

    public synchronized static void cacheSid(int cid, String sid, String uid) {
        ensureUser(uid);
        syncData.idToPath.put(cid, sid);
    }

    public synchronized static void removeCachedSid(int cid, String uid) {
        ensureUser(uid);
        syncData.idToPath.removeByKey(cid);
    }

    /**
     * Reverse removal: drops whichever contact id is mapped to this sid.
     */
    public synchronized static void removeSidEntry(String sid, String uid) {
        ensureUser(uid);
        syncData.idToPath.removeByValue(sid);
    }

    public synchronized static void clearCachedSids(String uid) {
        ensureUser(uid);
        syncData.idToPath.clear();
    }

    /**
     * Reverse lookup in which 0 means not found. An empty or null sid returns 0 without a lookup,
     * and so does a sid with no key in idToPath.
     */
    public synchronized static int getCidBySid(String sid, String uid) {
        ensureUser(uid);
        int cid = 0;
        if (!TextUtils.isEmpty(sid)) {
            Integer rcid = syncData.idToPath.getKey(sid);
            if (rcid != null) {
                cid = rcid.intValue();
            }
        }

        return cid;
    }

    /**
     * 为了处理切换帐号登陆
     * @param username
     */
    private static void ensureUser(String username) {
        // Locks the same class monitor as the synchronized static methods, so calls from them
        // re-enter it without blocking.
        synchronized (ContactCache.class) {
            if (syncData == null) {
                // Only the very first call reaches here, because loadSyncData always leaves
                // syncData non-null, falling back to an empty table on failure.
                loadAll(username);
            }
            // A null or empty username keeps whatever account is loaded. With a cache loaded for
            // "alice", a call for "ALICE" keeps it, while a call for "bob" replaces all three
            // structures with empty ones, and the next saveAll overwrites the files with them.
            if (syncData == null|| ( !TextUtils.isEmpty(username) && !username.equalsIgnoreCase(syncData.userName))) {
                syncData = new PhotoTable(username);
                checksumMap = new HashMap<Integer, PhotoChecksum>();
                contactPortraits = new HashMap<Integer, AdlerChecksum>();
            }
        }
    }

    public synchronized static void setChecksumMap(Context c,String username, Map<Integer, PhotoChecksum> map) {
        ensureUser(username);
        // The given map is stored by reference, so later changes the caller makes to it show up in
        // the cache.
        checksumMap = map;
    }

    public synchronized static Map<Integer, PhotoChecksum> getChecksumMap(String username) {
        ensureUser(username);
        // The empty map returned here is not stored, so entries put into it do not reach the
        // cache.
        if (checksumMap == null) {
            return new HashMap<Integer, PhotoChecksum>();
        }
        return checksumMap;
    }

    public synchronized static void putContactPortrait(Context c,AdlerChecksum checksum,String username) {
        ensureUser(username);
        // Keyed by the checksum's rawContactId; a later put for the same contact replaces the
        // earlier entry.
        contactPortraits.put(checksum.rawContactId, checksum);
    }

    public synchronized static AdlerChecksum getContactPortrait(Integer cid,String username) {
        ensureUser(username);
        return contactPortraits.get(cid);
    }

    @SuppressWarnings("unchecked")
    private static void loadAll(String username) {
        // Each loader is independent, so a failure in one leaves only that structure empty.
        loadSyncData(username);
        loadChecksumMap();
        loadContactPortraits();
    }

    private static void loadSyncData(String username) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Context context = ContextUtil.getContext();
        assert(context != null);
        try {
            fis = context.openFileInput("syncV3.obj");
            ois = new ObjectInputStream(fis);
            // Any exception, including a missing file, a deserialization error or a failed cast,
            // falls back to an empty table for this username.
            syncData = (PhotoTable) ois.readObject();
        } catch (Exception e) {
            syncData = new PhotoTable(username);
        } finally {
            IoUtil.closeQuietly(fis);
            IoUtil.closeQuietly(ois);
        }
    }

    private static void loadChecksumMap() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Context context = ContextUtil.getContext();
        assert(context != null);
        try {
            fis = context.openFileInput("checksumMapV3.obj");
            ois = new ObjectInputStream(fis);
            // The cast is unchecked, so keys or values of the wrong type are only detected later,
            // when they are read.
            checksumMap = (Map<Integer, PhotoChecksum>) ois.readObject();
        } catch (Exception e) {
            checksumMap = new HashMap<Integer, PhotoChecksum>();
        } finally {
            IoUtil.closeQuietly(fis);
            IoUtil.closeQuietly(ois);
        }
    }

    private static void loadContactPortraits() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        Context context = ContextUtil.getContext();
        assert(context != null);
        try {
            fis = context.openFileInput("contactPortraitV3.obj");
            ois = new ObjectInputStream(fis);
            contactPortraits = (Map<Integer, AdlerChecksum>) ois.readObject();
        } catch (Exception e) {
            contactPortraits = new HashMap<Integer, AdlerChecksum>();
        } finally {
            IoUtil.closeQuietly(fis);
            IoUtil.closeQuietly(ois);
        }
    }

    /**
     * Nothing else persists the cache, so changes are lost unless this is called. Each structure
     * overwrites its own file, a null structure is skipped, and failures are logged, not thrown.
     */
    public static void saveAll(Context context) {
        saveSyncData(context);
        saveChecksumMap(context);
        saveContactPortraits(context);
    }

    private static void saveSyncData(Context context) {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        if (syncData == null) {
            return;
        }
        try {
            // MODE_PRIVATE replaces any existing file rather than appending to it.
            fos = context.openFileOutput("syncV3.obj", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(syncData);
        } catch (Exception e) {
            Log.e("PrivateContactData", "Unexcepted exception in writeSidDb", e);
        } finally {
            // The object stream is closed first so its buffered bytes are flushed into the file
            // stream before that stream closes.
            IoUtil.closeQuietly(oos);
            IoUtil.closeQuietly(fos);
        }
    }

    private static void saveChecksumMap(Context context) {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        if (checksumMap == null) {
            return;
        }
        try {
            fos = context.openFileOutput("checksumMapV3.obj", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(checksumMap);
        } catch (Exception e) {
            Log.e("PrivateContactData", "Unexcepted exception in writeChecksumMap", e);
        } finally {
            IoUtil.closeQuietly(oos);
            IoUtil.closeQuietly(fos);
        }
    }

    private static void saveContactPortraits(Context context) {
        ObjectOutputStream oos = null;
        FileOutputStream fos = null;
        if (contactPortraits == null) {
            return;
        }
        try {
            fos = context.openFileOutput("contactPortraitV3.obj", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(contactPortraits);
        } catch (Exception e) {
            Log.e("PrivateContactData", "Unexcepted exception in writeSidDb", e);
        } finally {
            IoUtil.closeQuietly(oos);
            IoUtil.closeQuietly(fos);
        }
    }

}
