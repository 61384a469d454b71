/*
 * Holds a static snapshot of the device's calendar accounts for the current sync. loadCalendars
 * must run before any lookup; until then the maps are null and lookups throw NullPointerException.
 * It sorts rows of type LOCAL and com.lenovo.lsf.account into two id maps and builds a name_type →
 * id index. It also guarantees a LOCAL "PC Sync" calendar, inserting one if none exists. Lookups
 * fall back to that default calendar's id.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.steps;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException2;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDao;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.store.model.Calendar2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarManager {

    private static Map<Long, Calendar2> localCalendars = null;
    private static Map<Long, Calendar2> accountCalendars = null;
    private static Map<String, Long> cidByAccountKey = null;
    private static Long defaultCid = null;

    public static void loadCalendars() throws SyncException2 {
        // Every load rebuilds all state from scratch, so a later load drops calendars that have
        // disappeared since the earlier one.
        localCalendars = new HashMap<>();
        accountCalendars = new HashMap<>();
        cidByAccountKey = new HashMap<>();
        defaultCid = null;
        CalendarDao calendarDao = new CalendarDaoImpl();
        List<Calendar2> calendars = calendarDao.listEvents();
        // Only a null list aborts. An empty list continues and leads to the default calendar being
        // created.
        if (calendars == null) {
            LogUtil2.logInfo("读写calendar表失败, 同步结束");
            throw new SyncException2("读写calendar表失败, 同步结束");
        }
        for (Calendar2 calendar : calendars) {
            long cid = calendar.getRowId();
            String an = calendar.getAccountName();
            String at = calendar.getAccountType();
            // Rows without an account name or type go into no map, so isUnmanagedCid reports them
            // as unmanaged.
            if (TextUtils.isEmpty(an) || TextUtils.isEmpty(at)) continue;
            boolean isLocalAccount;
            if (at.equalsIgnoreCase("LOCAL")) {
                isLocalAccount = true;
            } else if (at.equalsIgnoreCase("com.lenovo.lsf.account")) {
                isLocalAccount = false;
            } else {
                Log.d("CalendarManager", "an=" + an + ", at=" + at + " 非本地或联想帐号");
                continue;
            }
            // If several LOCAL "PC Sync" rows exist, the last one listed becomes the default.
            if (an.equals("PC Sync") && at.equalsIgnoreCase("LOCAL"))
                defaultCid = cid;

            if (isLocalAccount)
                localCalendars.put(cid, calendar);
            else
                accountCalendars.put(cid, calendar);
            // A repeated name/type pair keeps the id of the last row listed.
            cidByAccountKey.put(buildAccountKey(an, at), cid);
        }
        if (defaultCid == null) {
            Calendar2 account = new Calendar2();
            account.setAccountName("PC Sync");
            account.setAccountType("LOCAL");
            account.setName("PC Sync");
            account.setDisplayName("PC Sync");
            try {
                // Any failure while inserting the default calendar is turned into SyncException2,
                // which ends the sync.
                defaultCid = calendarDao.insertEvent(account);
                localCalendars.put(defaultCid, account);
                cidByAccountKey.put(buildAccountKey(account.getAccountName(),
                        account.getAccountType()), defaultCid);
            } catch (Exception ex) {
                LogUtil2.logInfo("插入默认日历账户失败, 同步结束");
                throw new SyncException2("插入默认日历账户失败, 同步结束");
            }
        }
    }

    public static boolean isUnmanagedCid(Long cid) {
        return !localCalendars.containsKey(cid) && !accountCalendars.containsKey(cid);
    }

    public static Calendar2 getCalendarById(Long cid) {
        Calendar2 account = localCalendars.get(cid);
        if (account == null) account = accountCalendars.get(cid);
        // Unknown ids resolve to the default calendar.
        if (account == null) account = localCalendars.get(defaultCid);
        return account;
    }

    public static Long getCidByAccount(String an, String at) {
        Long cid = null;
        if (TextUtils.isEmpty(an) || TextUtils.isEmpty(at)) {
            cid = defaultCid;
        } else {
            cid = cidByAccountKey.get(buildAccountKey(an, at));
            // A missing or non-positive id falls back to the default. For example, ("a", "LOCAL")
            // with no entry for key "a_LOCAL" returns defaultCid.
            if (cid == null || cid <= 0)
                cid = defaultCid;
        }
        return cid;
    }

    public static String buildAccountKey(String an, String at) {
        // For example, account "PC Sync" of type "LOCAL" gives the key "PC Sync_LOCAL".
        return an + "_" + at;
    }

}
