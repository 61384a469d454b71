/*
 * Stores the auto-sync on/off flag in a private preference file, reads calendar count totals from
 * the cloud client, starts a calendar sync and turns its outcome into an int code, and checks
 * whether any activity handles the sync-settings intent action. The flag is read and written under
 * one file name and one key, so both accessors must keep those two values in step.
 */
package com.lenovo.android.calendar.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedSyncTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnsupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.birthday.api.CloudApiClient;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CountInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.CalendarAutoSync;

import java.util.List;

public final class AccountSyncHelper {

    private static String prefsName = "sync_name";
    private static String autoSyncKey = "auto_sync_status";

    protected static boolean getAutoSyncStatus(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(autoSyncKey, false);
    }

    /**
     * commit writes synchronously and returns false if the write fails; the fragment uses that
     * result to decide whether to tell the sync module about the change.
     */
    protected static boolean saveAutoSyncStatus(Context context, boolean isAutoSync) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(autoSyncKey, isAutoSync);
        return editor.commit();
    }

    protected static CountInfo loadSyncInfo() throws Exception {
        return CloudApiClient.getInstance().fetchCountInfo();
    }

    // 0 = started, 2 = a sync is already running, 1 and 3 = other failures
    protected static int startSync(SyncListener syncListener) {
        // Starts at 1 so that an UnsupportedSyncTaskException, whose catch block is empty, returns
        // 1.
        int result = 1;
        try {
            CalendarAutoSync.syncCalendar(syncListener);
            result = 0;
        } catch (UnsupportedSyncTaskException e) {
        } catch (UnsupportedTaskTypeException e) {
            result = 2;
        } catch (Exception e) {
            e.printStackTrace();
            result = 3;
        }
        return result;
    }

    public static boolean hasSyncSettingActivity(Context context) {
        final PackageManager pm = context.getPackageManager();
        Intent showCloundIntent = new Intent("com.lenovo.leos.cloud.sync.intent.action.SYNC_SETTING");
        List<ResolveInfo> list = pm.queryIntentActivities(showCloundIntent, PackageManager.MATCH_DEFAULT_ONLY);
        // True when at least one activity matches the action with the default category.
        return list.size() > 0;
    }
}
