/*
 * Static entry point the fragment uses for login, the auto-sync flag, cloud counts, starting a
 * sync and the last sync time. Each method forwards to the helper, the account wrapper or the
 * auto-sync module.
 */
package com.lenovo.android.calendar.account;

import android.app.Activity;
import android.content.Context;

import com.lenovo.android.calendar.extensions.PreferenceUtil;
import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CountInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.CalendarAutoSync;

public class AccountSyncManager {

    public static String TAG = "AccountAndSyncManager";

    public static String serverHost = "calendar.example";

    public static void startAccountLogin(Activity context) {
        LsfWrapper.login(context, serverHost);
    }

    public static boolean isLoggedIn(Context context) {
        return LsfWrapper.isLoggedIn(context);
    }

    public static String getAccountName(Context context) {
        return LsfWrapper.getUsername(context);
    }

    public static boolean isAutoSyncEnabled(Context context) {
        return AccountSyncHelper.getAutoSyncStatus(context);
    }

    public static boolean setAutoSyncEnabled(Context context, boolean isAutoSync) {
        return AccountSyncHelper.saveAutoSyncStatus(context, isAutoSync);
    }

    public static CountInfo fetchSyncCounts() throws Exception {
        return AccountSyncHelper.loadSyncInfo();
    }

    /**
     * Protected static, so the fragment can reach it because it is in the same package. It returns
     * the helper's 0-3 code unchanged.
     */
    protected static int startSync(SyncListener syncListener) {
        return AccountSyncHelper.startSync(syncListener);
    }

    public static long getLastSyncTime() {
        return CalendarAutoSync.getLastSyncTime();
    }

    /**
     * The stored preference defaults to true when it was never set. Because of &&, the login check
     * runs only when that preference is true.
     */
    public static boolean shouldPreload(Context context) {
        return PreferenceUtil.getBoolean(context, "preferences_need_preload", true) && isLoggedIn(context);
    }
}
