/*
 * Holds one shared, process-wide list of apps through static methods. setApps replaces the list
 * with a copy of what it is given, getApps hands out a fresh copy, and removeApp drops one entry
 * from the shared list itself.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.cache;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

public class AppInfoCache {
    private static List<AppInfo> apps = new ArrayList<AppInfo>();

    /**
     * Builds a new list on every call, empty when nothing is held, so a caller can change it
     * without touching the shared list.
     */
    public static List<AppInfo> getApps() {
        List<AppInfo> temp = new ArrayList<AppInfo>();
        if (apps != null && apps.size() > 0)
            temp.addAll(apps);
        return temp;
    }

    /** The apps the next backup or restore works on, as the caller picked them. */
    public static void setApps(List<? extends AppInfo> list) {
        apps = new ArrayList<AppInfo>(list);
    }

    public static void removeApp(AppInfo app) {
        if (apps != null)
            apps.remove(app);
    }
}
