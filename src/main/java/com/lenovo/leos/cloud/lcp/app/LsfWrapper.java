/*
 * Wraps the account service reached through LcpCore to give the user name, login status, user id
 * and per-realm service tickets. Each realm gets one lazily created RealmRecord that decides
 * whether to force a fresh ticket from the server or accept the service's own copy. The record
 * keeps the last successful fetch time and user in SharedPreferences through LsfPrefs, so the
 * six-hour window survives restarts. The overloads without a Context read ContextUtil.getContext,
 * so ContextUtil.setContext must have run before them.
 */
package com.lenovo.leos.cloud.lcp.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.TimeSpan;

import java.util.HashMap;
import java.util.Map;

public class LsfWrapper {
    /**
     * Holds one record per realm, created on demand and kept for the life of the process; access
     * goes through getRealmRecord.
     */
    static Map<String, RealmRecord> realmRecords = new HashMap<String, RealmRecord>();
    /**
     * Together with cachedServiceTicket, this is a one-entry cache for getRegistLocation, keyed
     * only by the current user name.
     */
    private static String lastUsername = null;
    private static String cachedServiceTicket = null;

    /**
     * Static and synchronized, so concurrent callers asking for the same realm share a single
     * record and therefore its instance lock.
     */
    static synchronized RealmRecord getRealmRecord(String ream) {
        RealmRecord record = realmRecords.get(ream);
        if (null == record) {
            record = new RealmRecord(ream);
            realmRecords.put(ream, record);
        }
        return record;
    }

    /**
     * When nobody is logged in, clears the realm's fetch time so the first ticket request after
     * signing in goes to the server. The account page for that realm is shown in either case.
     */
    public static void login(Activity context, String reamId) {
        if (!isLoggedIn(context)) {
            getRealmRecord(reamId).invalidate();
        }

        LcpCore.getInstance().getPsService().showAccountPage(context, reamId);
    }

    /**
     * Returns an empty string when the service throws; the exception is only logged.
     */
    public static String getUsername(Context context) {
        String username = "";
        TimeSpan timespan = TimeSpan.start();
        try {
            username = LcpCore.getInstance().getPsService().getUserName(context);
        } catch (Exception e) {
            LogUtil2.logError(e);
        }
        timespan.stop();
        return username;
    }

    /**
     * Falls back to 1 when the service throws. isLoggedIn counts only status 2, so that fallback
     * reads as not logged in.
     */
    public static int getLoginStatus(Context context) {
        int result = 1;
        TimeSpan timespan = TimeSpan.start();
        try {
            result = LcpCore.getInstance().getPsService().getLoginStatus(context);
        } catch (Exception e) {
            LogUtil2.logError(e);
        }
        timespan.stop();
        return result;

    }

    public static boolean isLoggedIn(Context context) {
        return getLoginStatus(context) == 2;
    }

    /**
     * Calls the service only when the current user name differs from lastUsername, and the first
     * call always does, since lastUsername starts as null. For the same user it returns the stored
     * value whatever st and rid are. If the call throws, lastUsername is left unchanged, so the
     * next call tries again and the previous value is returned meanwhile.
     */
    public static String getRegistLocation(String st, String rid) {
        String userName = getUsername();
        if (!(null != lastUsername && lastUsername.equals(userName))) {
            try {
                cachedServiceTicket = LcpCore.getInstance().getPsService().getRegistLocation(st, rid);
                lastUsername = userName;

            } catch (Exception e) {
                LogUtil2.logError(e);
            }
        }
        return cachedServiceTicket;
    }
    /**
     * Service exceptions are not caught here and reach the callers of getServiceTicket. Each
     * request logs the fromServer flag and its elapsed time.
     */
    static String fetchServiceTicket(Context context, String reamId, boolean fromServer) {
        String result = null;
        TimeSpan timespan = TimeSpan.start();
        result = LcpCore.getInstance().getPsService().getStData(context, reamId, fromServer);
        timespan.stop();
        Log.d("LsfWrapper", "LsfWrapper._getST fromserver:"+ fromServer + " timecost \t" + timespan.getElapsed() + " \trealm:" + reamId);
        return result;
    }


    /**
     * Returns null when nobody is logged in. Tickets for one realm are fetched one at a time,
     * because the record's method is synchronized.
     */
    public static String getServiceTicket(Context context, String reamId, boolean fromServer) {
        RealmRecord record = getRealmRecord(reamId);
        return record.getServiceTicket(context, fromServer);
    }

    /**
     * Does not force the server; the record asks the server only when its cache window says a
     * refresh is due.
     */
    public static String getServiceTicket(Context context, String reamId) {
        return getServiceTicket(context, reamId, false);
    }

    public static String getContactServiceTicket(Context context) {
       return getServiceTicket(context, "contact.cloud.lps.lenovo.com");

    }

    public static String getUserId(Context ctx) {
        return LcpCore.getInstance().getPsService().getUserId(ctx);
    }

    /**
     * Stores per-app values in a private preferences file named after the package plus
     * ".lsf_wrapper_pref", and every key is also prefixed with the package name. Read and write
     * failures are only logged: reads return the default value and writes are dropped.
     */
    public static class LsfPrefs {
        static String packageName;
        static String lastGetStTimeKey = "lsf_wrapper_last_getst_time";
        static String lastUsernameKey = "lsf_wrapper_last_username";
        static String prefsName = "lsf_wrapper_pref";

        /**
         * Caches the package name after the first successful lookup. With no context set it stays
         * null, and later calls try again.
         */
        public static String getPackageName() {
            if (TextUtils.isEmpty(packageName)) {
                Context context = ContextUtil.getContext();
                if (null != context) {
                    packageName = context.getPackageName();
                }
            }
            return packageName;
        }

        /**
         * The key is scoped by realm: for package p and realm r it is stored as
         * "p.r.lsf_wrapper_last_getst_time". A value of 0 means no recorded fetch.
         */
        public static long getLastGetStTime(String realm) {
            return getLong2(realm + "." + lastGetStTimeKey, 0);
        }

        public static void setLastGetStTime(String realm, long time) {
            putLong(realm + "." + lastGetStTimeKey, time);
        }

        /**
         * This key is not scoped by realm, so all realms share one stored user name.
         */
        public static String getLastUsername() {
            return getString2(lastUsernameKey, "");
        }
        public static void setLastUsername(String val) {
            putString(lastUsernameKey, val);
        }

        /**
         * With no context set, getSharedPreferences is called on null; the resulting
         * NullPointerException is caught by the put and get helpers.
         */
        static SharedPreferences getPrefs() throws PackageManager.NameNotFoundException {
            Context currentAppContext = ContextUtil.getContext();
            String prefName = getPackageName() + "." + prefsName;
            return currentAppContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        }

        static void putString(String key, String value) {
            try {
                String realKey = getPackageName() + "." + key;
                SharedPreferences.Editor edit = getPrefs().edit();
                edit.putString(realKey, value);
                // commit writes synchronously, so the value is persisted before the method
                // returns.
                edit.commit();
            } catch (Exception e) {
                LogUtil2.logTagged("LsfWrapper","Unexcepted Exception in method save int:" + key );
            }
        }

        static String getString2(String key, String defValue) {
            String retVal = defValue;
            try {
                String realKey = getPackageName() + "." + key;
                retVal = getPrefs().getString(realKey, defValue);
            } catch (Exception e) {
                LogUtil2.logTagged("LsfWrapper","Unexcepted Exception in method readint:" + key );
            }
            return retVal;
        }

        static void putLong(String key, long value) {
            try {
                String realKey = getPackageName() + "." + key;
                SharedPreferences.Editor edit = getPrefs().edit();
                edit.putLong(realKey, value);
                edit.commit();
            } catch (Exception e) {
                LogUtil2.logTagged("LsfWrapper","Unexcepted Exception in method save int:" + key );
            }
        }

        static long getLong2(String key, long defValue) {
            long retVal = defValue;
            try {
                String realKey = getPackageName() + "." + key;
                retVal = getPrefs().getLong(realKey, defValue);
            } catch (Exception e) {
                LogUtil2.logTagged("LsfWrapper","Unexcepted Exception in method readint:" + key );
            }
            return retVal;
        }

    }

    /**
     * Cache state for one realm. A lastFetchTime of 0 means there is no valid fetch, and
     * needsRefresh then returns true. Field initializers run before the constructor body, so the
     * values RealmStorage loads from preferences replace the defaults.
     */
    static class RealmRecord {
        // 缓存ST码6小时
        static long CACHE_TIMEOUT_MS = 6 * 60 * 60 * 1000;
        /**
         * A fetched ticket must be longer than this, so at least 11 characters, before its time
         * and user are recorded.
         */
        static int MIN_TICKET_LENGTH = 10;
        long lastFetchTime = 0;
        String realm = "contact.cloud.lps.lenovo.com";
        String cachedUser = "";
        RealmStorage storage;

        public RealmRecord(String ream) {
            this.realm = ream;
            this.storage = new RealmStorage(realm);
        }


        /**
         * First invalidates when the current user differs from the cached one or either of them is
         * empty. Invalidating sets lastFetchTime to 0, so the result stays true. Otherwise the
         * result is true only when more than CACHE_TIMEOUT_MS has passed since the last fetch.
         */
        boolean needsRefresh(Context ctx) {
            boolean result = true;
            String currUser = LsfWrapper.getUsername(ctx);
            // 用户改变，不缓存
            if ( (!TextUtils.isEmpty(currUser) && !currUser.equals(cachedUser)) || (TextUtils.isEmpty(currUser) || TextUtils.isEmpty(cachedUser))) {
                this.invalidate();
            }

            if (0 != this.lastFetchTime) {
                long curr = this.storage.now();
                // Example: fetched at T and checked at T + 5 h gives 18,000,000 ms, which is not
                // above 21,600,000, so no refresh. The abs also forces a refresh when the clock
                // has moved back by more than six hours.
                if (Math.abs(curr - this.lastFetchTime) > CACHE_TIMEOUT_MS) {
                    result = true;
                } else {
                    result = false; // 没有过期
                }
            }

            return result;
        }

        /**
         * When logged out, returns null and clears the fetch time, so the next logged-in call
         * refreshes. fromServer forces a server fetch. Otherwise the server is asked only when
         * needsRefresh is true; if not, the service is asked without forcing the server.
         */
        public synchronized String getServiceTicket(Context ctx, boolean fromServer) {
            String lpust = null;

            if (LsfWrapper.isLoggedIn(ctx)) {
                if (fromServer) { // 指定从server获取的
                    lpust = fetchAndCache(ctx);
                } else {
                    if (this.needsRefresh(ctx)) {
                        lpust = fetchAndCache(ctx);
                    }  else {
                        lpust = fetchServiceTicket(ctx, realm, false); // 缓存有效则从缓存获取
                    }
                }

            } else {
                invalidate();
            }
            return lpust;
        }

        /**
         * Records the time and user only for a ticket longer than MIN_TICKET_LENGTH. A null or
         * short result is still returned, but it leaves the recorded window unchanged.
         */
        String fetchAndCache(Context ctx) {
            String lpust = fetchServiceTicket(ctx, this.realm, true);
            if (null != lpust && (lpust.length() > MIN_TICKET_LENGTH)) {
                this.lastFetchTime = this.storage.now();
                this.cachedUser = LsfWrapper.getUsername(ctx);
                this.storage.saveLastFetchTime(this.realm, this.lastFetchTime);
                this.storage.saveUsername( this.cachedUser);
            }
            return lpust;
        }


        /**
         * Persists 0 so the reset also holds after a restart; cachedUser is kept as it is.
         */
        public synchronized void invalidate() {
            this.lastFetchTime = 0;
            this.storage.saveLastFetchTime(this.realm, this.lastFetchTime);
        }

        /**
         * Bridges the record and LsfPrefs. The constructor writes straight into the enclosing
         * record's fields. Both save methods read the record's current fields, so callers must
         * update those fields before saving.
         */
        class RealmStorage {
            public RealmStorage(String realm) {
                LsfWrapper.RealmRecord.this.lastFetchTime = LsfWrapper.LsfPrefs.getLastGetStTime(realm);
                LsfWrapper.RealmRecord.this.cachedUser = LsfWrapper.LsfPrefs.getLastUsername();
            }

            /**
             * Single time source for the record, in wall-clock milliseconds.
             */
            public long now() {
                return System.currentTimeMillis();
            }

            public void saveLastFetchTime(String realm, long time) {
                LsfWrapper.LsfPrefs.setLastGetStTime(RealmRecord.this.realm, RealmRecord.this.lastFetchTime);
            }

            public void saveUsername (String user) {
                LsfWrapper.LsfPrefs.setLastUsername(RealmRecord.this.cachedUser);
            }
        }
    }


    // ------- wrappers using ContextUtil's context ----------------------

    public static String getUsername() {
        return getUsername(ContextUtil.getContext());
    }

    public static int getLoginStatus() {
        return getLoginStatus(ContextUtil.getContext());
    }

    public static boolean isLoggedIn() {
        return isLoggedIn(ContextUtil.getContext());
    }

    public static String getServiceTicket(String reamId, boolean fromServer) {
        return getServiceTicket(ContextUtil.getContext(), reamId, fromServer);
    }

    public static String getServiceTicket(String reamId) {
        return getServiceTicket(ContextUtil.getContext(), reamId);
    }


    public static String getContactServiceTicket() {
        return getContactServiceTicket(ContextUtil.getContext());
    }

    public static String getUserId() {
        return getUserId(ContextUtil.getContext());
    }
}
