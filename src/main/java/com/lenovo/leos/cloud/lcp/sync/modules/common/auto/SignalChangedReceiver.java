/*
 * Decides on each received broadcast whether to start an automatic calendar sync. The checks run
 * in order, and any failing check ends the attempt. They are: the CalendarAutoSync switch, API
 * level 14 or higher, at least 60 seconds since the last accepted trigger, a logged-in account,
 * none of the known sync apps installed, and an available ActivityManager. Only when all pass does
 * it call CalendarAutoSync2's startAutoSync.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.util.SyncAppChecker;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;

public class SignalChangedReceiver extends BroadcastReceiver {

    /**
     * Set on every onReceive so that isCloudAppInstalled uses the latest context.
     */
    private Context context = null; 
    
    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        Log.d("CalendarAutoSyncTask", "sdk:检测到用户解锁操作");

        // 检测总开关是否开启
        if (!CalendarAutoSync.enabled) {
            Log.d("CalendarAutoSyncTask", "sdk:日历自动同步开关没有打开，退出自动同步");
            
            return;
        }

        if (Build.VERSION.SDK_INT < 14) {
            Log.d("CalendarAutoSyncTask", "sdk:系统不支持同步日历，退出自动同步");
            
            return;
        }
        
        // Runs before the login check, so a trigger while logged out still moves the stored
        // timestamp forward.
        if(!checkScreenOffInterval(intent)){
            return;
        }

        // 检查有无登录
        if (!LsfWrapper.isLoggedIn()) {
            Log.d("CalendarAutoSyncTask", "sdk:用户没有登录，退出自动同步");

            return;
        }

        // 检查有无安装其他云服务
        if (isCloudAppInstalled()) {
            Log.d("CalendarAutoSyncTask", "sdk:检测到有云服务，退出自动同步");

            return;
        }

        ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            Log.d("CalendarAutoSyncTask", "sdk:未知异常情况下获取的activityManager为null，退出自动同步");

            return;
        }

        CalendarAutoSync2.getInstance().startAutoSync(); 
    }
    
    /* 
     * 检查两次解锁的时间间隔是否不小于60秒
     * 是则成功
     * 否则取消本次自动同步
     * */
    private boolean checkScreenOffInterval(Intent intent) {
        boolean result = false;
        // Locks on an interned string literal, so every synchronized block on the same literal
        // anywhere in the process shares this lock.
        synchronized ("CalendarAutoSyncTask") {
            // check screenoff time interval,in case of 2 times trigger
            long curr = System.currentTimeMillis();
            long lastCheckTime = Prefs.getLong(
                    "LAST_SCREEM_OFF_TIME", 0L);
            long screenoffInternal = curr - lastCheckTime;
            // A negative gap means the clock went back, so the current time is stored and the
            // trigger rejected. A gap under 60 s is rejected without storing, so the window counts
            // from the last accepted trigger. For example, with last 100000 and now 150000 the
            // trigger is rejected; at now 170000 it is accepted and 170000 is stored.
            if (screenoffInternal < 0) {

                Log.d("CalendarAutoSyncTask", "当前时间小于上次检查时间，说明系统时间有修改，退出检查");
                Prefs.putLong("LAST_SCREEM_OFF_TIME", curr);
                return result;
            } else if (screenoffInternal < (1 * 60 * 1000)) {

                Log.d("CalendarAutoSyncTask", "2次解锁屏幕(通知)时间间隔小于60S，退出自动备份");

                return result;
            } else {
                Prefs.putLong("LAST_SCREEM_OFF_TIME",
                        curr);

                result = true;
            }
        }
        return result;
    }    

    private boolean isCloudAppInstalled() {
        // Returns true at the first installed package; an empty package list gives false.
        for (String pack : SyncAppChecker.KNOWN_PACKAGES) {
            if (SyncAppChecker.isAppInstalled(context, pack, null)) {
                return true;
            }
        }

        return false;
    }

}
