/*
 * Reacts to account broadcasts by checking the login state on a background thread and passing the
 * result to registered observers. On logout it resets the "version" preference to 0 and clears the
 * calendar and calendar-sync stores. It then notifies onLogout even if the clearing failed. On
 * login it only notifies onLogin. The nested notifier is a lazily created singleton whose observer
 * list is shared between the code that registers observers and the broadcast thread.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.sync.dao.CalendarSyncDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LenovoUserStatusReceiver extends BroadcastReceiver {

    public static class UserStatusNotifier {
        /**
         * Created on the first getInstance call without locking, and used as the monitor by all
         * three observer methods.
         */
        private static UserStatusNotifier instance;

        private List<UserStatusObserver> observers = Collections
                    .synchronizedList(new ArrayList<UserStatusObserver>());

        private UserStatusNotifier() {
        }

        public static UserStatusNotifier getInstance() {
            if (instance == null) {
                instance = new UserStatusNotifier();
            }
            return instance;
        }

        public void addObserver(UserStatusObserver lsfUserStatusOberver) {
            synchronized (instance) {
                // Checking contains before add keeps an observer from being registered twice,
                // judged by the observer's own equals.
                if (!observers.contains(lsfUserStatusOberver)) {
                    observers.add(lsfUserStatusOberver);
                }
            }
        }

        public void removeObserver(UserStatusObserver lsfUserStatusOberver) {
            synchronized (instance) {
                observers.remove(lsfUserStatusOberver);
            }
        }

        public void notifyStatusChanged(boolean logined) {
            synchronized (instance) {
                // Observers are called on the broadcast's worker thread while the lock is held.
                // Adding or removing an observer from inside a callback changes the list
                // mid-iteration and throws ConcurrentModificationException. An exception from one
                // observer also skips the remaining ones and is logged by the caller's catch.
                for (UserStatusObserver observable : observers) {
                    if (logined) {
                        observable.onLogin();
                    } else {
                        observable.onLogout();
                    }
                }
            }
        }
    }

    public static interface UserStatusObserver {
        abstract void onLogin();

        abstract void onLogout();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any non-null intent triggers a check, whatever its action.
        if (intent != null) {
            Log.d("LenovoUserStatusReceiver", "sdk onReceive : " + intent.getAction());
            checkLoginStatus(context);
        }
    }

    private void checkLoginStatus(final Context context) {
        // The check runs on a new thread so onReceive returns at once, and nothing waits for the
        // result.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    boolean isLoggedIn = LsfWrapper.isLoggedIn();
                    if(!isLoggedIn){
                        Log.d("LenovoUserStatusReceiver", "sdk 检测到帐号登出");
                       try{ 
                           Prefs.putInt("version", 0);
                           CalendarDao.clear();
                           CalendarSyncDao.clearAll();
                           Log.d("LenovoUserStatusReceiver", "sdk 已清空日程私有数据");
                       }catch(Exception exp){
                           Log.d("LenovoUserStatusReceiver", "sdk 清空日程私有数据失败");
                       }
                       // Runs whether the clearing succeeded or not, because the clearing block
                       // catches its own exceptions.
                       UserStatusNotifier.getInstance().notifyStatusChanged(false);
                    }else{
                        Log.d("LenovoUserStatusReceiver", "sdk 检测到帐号登录");
                        UserStatusNotifier.getInstance().notifyStatusChanged(true);
                    }
                } catch (Exception e) {
                    LogUtil2.logError(e);
                }
            }
        }).start();
    }
}
