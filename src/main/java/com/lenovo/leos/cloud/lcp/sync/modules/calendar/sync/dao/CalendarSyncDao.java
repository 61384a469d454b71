package com.lenovo.leos.cloud.lcp.sync.modules.calendar.sync.dao;

import android.net.Uri;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.cache.BirthdayCacheManager;
import com.lenovo.leos.cloud.lcp.sync.modules.birthday.store.CalendarPackages;

/**
 * The birthday and reminder sync mappings (the calendar provider's "sync" table).
 */
public class CalendarSyncDao {

    /**
     * Deletes every row of the sync table and reloads the (now empty) cache, so that the next
     * account starts without mappings (logout).
     */
    public static void clearAll() throws SyncException {
        Uri syncUri = Uri.parse("content://" + CalendarPackages.getAppPackage() + "/sync");
        ContextUtil.getContext().getContentResolver().delete(syncUri, null, null);
        BirthdayCacheManager.loadUser(null);
    }
}
