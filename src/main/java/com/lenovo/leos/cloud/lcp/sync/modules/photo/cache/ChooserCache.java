/*
 * Keeps one user's PrivateTable in a static field and answers lookups from its
 * cache-key-to-image-id map, loading the table lazily from an app-private file named after the
 * user. getImageIdByKey calls ensureLoaded, which reloads when no table is held, its map is null,
 * or it belongs to another user (compared ignoring case). loadFromFile first writes the current
 * table out under its own user name, then reads the new user's file, and falls back to a fresh
 * empty table when reading fails or yields an unusable or mismatched table. ensureLoaded,
 * loadFromFile and saveToFile all lock on the class.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.cache;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.entity.PrivateTable;
import com.lenovo.leos.cloud.lcp.util.IoUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ChooserCache {

    private static PrivateTable chooserStore = null;

    private ChooserCache() {
    }

    public static Long getImageIdByKey(Context context, String cKey, String currentUser) {
        ensureLoaded(context, currentUser);
        // Returns null when the key has no entry in the loaded table.
        return chooserStore.idsByCacheKey.get(cKey);
    }

    private static void ensureLoaded(Context context, String currentUser) {
        synchronized (ChooserCache.class) {
            if (chooserStore == null || chooserStore.idsByCacheKey == null
                    || !chooserStore.userName.equalsIgnoreCase(currentUser)) {
                loadFromFile(context, currentUser);
            }
        }
    }

    private synchronized static void loadFromFile(Context context, String currentUser) {
        // persist the table held in memory before it is replaced
        saveToFile(context);
        FileInputStream pfis = null;
        ObjectInputStream ois = null;
        try {
            // The file name is the user string itself. A missing or unreadable file throws here,
            // the exception is swallowed, and the check in the finally block supplies an empty
            // table.
            pfis = context.openFileInput(currentUser);
            ois = new ObjectInputStream(pfis);
            chooserStore = (PrivateTable) ois.readObject();
        } catch (Exception e) {
        } finally {
            // If the read failed, chooserStore still holds the previous user's table at this
            // point, so the user comparison is what replaces it rather than letting the old data
            // serve the new user.
            if (chooserStore == null || chooserStore.idsByCacheKey == null
                    || !chooserStore.userName.equalsIgnoreCase(currentUser)) {
                chooserStore = new PrivateTable(currentUser);
            }
            IoUtil.closeQuietly(pfis);
            IoUtil.closeQuietly(ois);
        }
    }

    /**
     * Does nothing until a table has been loaded. It writes under the table's own userName, and
     * MODE_PRIVATE replaces any earlier file with that name.
     */
    public synchronized static void saveToFile(Context context) {
        if(chooserStore != null){
            ObjectOutputStream ois = null;
            FileOutputStream pfis = null;
            try{
                try {
                    pfis = context.openFileOutput(chooserStore.userName,
                            Context.MODE_PRIVATE);
                    ois = new ObjectOutputStream(pfis);
                    ois.writeObject(chooserStore);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                IoUtil.closeQuietly(ois);
                IoUtil.closeQuietly(pfis);
            }
        }
    }
}
