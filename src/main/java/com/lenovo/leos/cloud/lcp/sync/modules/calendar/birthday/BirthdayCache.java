/*
 * Process-wide static store for birthday sync state: two id maps keyed by string, a list of sync
 * metadata, and arbitrary objects keyed by a cid and type pair. Every member is static and nothing
 * is synchronized, so all callers share one state. clearAll resets all four collections, while
 * clearObjects empties only the keyed objects.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday;

import com.lenovo.leos.cloud.lcp.sync.modules.birthday.model.SyncMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BirthdayCache {
    public static Map<String, Long> serverIds = new HashMap<String, Long>();

    public static Map<String, Long> localIds = new HashMap<String, Long>();

    public static List<SyncMetadata> syncMetas = new ArrayList<SyncMetadata>();

    private static Map<CidKey, Object> objectsByKey = new HashMap<CidKey, Object>();

    public static void putObject(CidKey cidType, Object object) {
        objectsByKey.put(cidType, object);
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller show up in the cache.
     */
    public static Map<CidKey, Object> getObjectsByKey() {
        return objectsByKey;
    }

    public static void clearObjects() {
        objectsByKey.clear();
    }

    public static void clearAll() {
        clearObjects();
        serverIds.clear();
        localIds.clear();
        syncMetas.clear();
    }

    public static class CidKey {
        Long cid;
        int type;

        public CidKey(Long cid, int type) {
            this.cid = cid;
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public Long getCid() {
            return cid;
        }

        /**
         * Mixes cid and type with the usual 31 multiplier, so keys that equals treats as equal
         * also hash equally; for example, cid 5 and type 2 give 31*(31+5)+2 = 1118.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((cid == null) ? 0 : cid.hashCode());
            result = prime * result + type;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CidKey other = (CidKey) obj;
            if (cid == null) {
                if (other.cid != null)
                    return false;
            } else if (!cid.equals(other.cid))
                return false;
            if (type != other.type)
                return false;
            return true;
        }
    }
}
