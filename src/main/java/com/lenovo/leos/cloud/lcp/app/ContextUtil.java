/*
 * Holds one process-wide Android Context that other helpers fetch through getContext, so
 * setContext must run first, normally with the application context. The first non-null value
 * passed is kept and never replaced. A private constructor can also set a static flag by matching
 * the current package name against a fixed package list.
 */
package com.lenovo.leos.cloud.lcp.app;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public final  class ContextUtil {

    static Boolean isLenovoSyncApp ;
    final static String[] syncPackages = new String[] {"com.lenovo.leos.cloud.sync", "com.lenovo.lps.cloud.sync", "com.lenovo.leos.cloud.sync.row", "com.lenovo.lps.cloud.sync.row"};

    /**
     * Computes the flag at most once. It stays null when no context is stored or the package name
     * is empty. Otherwise it becomes true only on an exact match with an entry of syncPackages.
     */
    private ContextUtil() {
        if (null == isLenovoSyncApp) {
            synchronized (ContextUtil.class) {
                if (null != context) {

                    String currPkg = context.getPackageName();
                    if (!TextUtils.isEmpty(currPkg)) {
                        this.isLenovoSyncApp = false;
                        for (int i = 0; i < syncPackages.length; ++i) {
                            if (syncPackages[i].equals(currPkg)) {
                                this.isLenovoSyncApp = true;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    private static Context context = null;

    /**
     * Once a context is stored, later calls are ignored; a null argument leaves the slot empty for
     * the next call.
     */
    public  synchronized static void setContext(Context application) {
        if (null == context) {
            context = application;
        }
    }

    /**
     * When no context is set, it logs a warning and returns null; the assert throws only if
     * assertions are enabled.
     */
    public synchronized static Context getContext() {
        Context result = null;
        if (null != context) {
            result = context;
        } else {
            Log.d("Integration", "MUST invoke init(application) before this ContextUtil.getContext!!!");
            assert (null != context);
            result = context;
        }
        return result;
    }

}
