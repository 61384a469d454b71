/*
 * Stores a server auto-sync reply in Prefs as an enabled flag, an interval and a network strategy
 * for each of four modules: contact, sms, callhistory and calendar. Every non-null call first
 * removes all twelve keys, then writes entries only when "result" is 0. A module missing from the
 * reply, or a failed result, therefore leaves that module's keys unset. A single lazily created
 * instance is shared.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto.calendarsync.config;

import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerConfigTask extends AutoTask {
    private static AutoTask instance;

    private ServerConfigTask() {
    }

    @Override
    public void applyConfig(JSONObject localConfig) {
        if (null == localConfig)
            return;

        // Clearing happens before the result check, so a reply with result 1 wipes all stored
        // module settings and writes nothing.
        clearConfigKeys();
        // 0 自定义参数获取成功
        final int resultValue = localConfig.optInt("result");
        if (resultValue != 0)
            return;
        final JSONArray autoConfigs = localConfig.optJSONArray("auto_config");
        if (autoConfigs != null) {
            final int count = autoConfigs.length();
            for (int i = 0; i < count; ++i) {
                final JSONObject obj = autoConfigs.optJSONObject(i);
                final String mod = obj.optString("module");
                // Missing fields default to enable true, interval 0 and strategy 0, e.g.
                // {"module":"sms"} stores true, 0, 0.
                final boolean enable = obj.optBoolean("enable", true);// 模块是否启用，true/false
                final int internal = obj.optInt("interval", 0);// 备份间隔
                final Integer networkStrategyInt = obj.optInt("network_strategy");
                LogUtil2.logTagged("CalendarAutoSyncTask","mod:" + mod + ",enable:" + enable + ",internal:" + internal
                        + ",networkStrategyInt:" + networkStrategyInt);
                // Module names match case-insensitively and unknown names are ignored. If a module
                // appears twice, the later entry overwrites the earlier one.
                if ("contact".equalsIgnoreCase(mod)) {
                    Prefs.putBoolean("CONTACT_IS_AUTO_SYNC_SERVER_CONFIG", enable);
                    Prefs.putInt("CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
                    Prefs.putInt("CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);
                } else if ("sms".equalsIgnoreCase(mod)) {
                    Prefs.putBoolean("SMS_IS_AUTO_SYNC_SERVER_CONFIG", enable);
                    Prefs.putInt("SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
                    Prefs.putInt("SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);
                } else if ("callhistory".equalsIgnoreCase(mod)) {
                    // The "callhistory" module is stored under the CALLLOG key prefix.
                    Prefs.putBoolean("CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG", enable);
                    Prefs.putInt("CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
                    Prefs.putInt("CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);
                } else if ("calendar".equalsIgnoreCase(mod)) {
                    Prefs.putBoolean("CALENDAR_IS_AUTO_SYNC_SERVER_CONFIG", enable);
                    Prefs.putInt("CALENDAR_AUTO_SYNC_INTERNAL_SERVER_CONFIG", internal);
                    Prefs.putInt("CALENDAR_AUTO_SYNC_NETWORK_STRATEGY_CONFIG", networkStrategyInt);
                }
            }
        }
    }

    /**
     * Removes exactly the twelve keys that applyConfig can write.
     */
    private void clearConfigKeys() {
        Prefs.remove("CONTACT_IS_AUTO_SYNC_SERVER_CONFIG");
        Prefs.remove("CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
        Prefs.remove("CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
        Prefs.remove("SMS_IS_AUTO_SYNC_SERVER_CONFIG");
        Prefs.remove("SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
        Prefs.remove("SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
        Prefs.remove("CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG");
        Prefs.remove("CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
        Prefs.remove("CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
        Prefs.remove("CALENDAR_IS_AUTO_SYNC_SERVER_CONFIG");
        Prefs.remove("CALENDAR_AUTO_SYNC_INTERNAL_SERVER_CONFIG");
        Prefs.remove("CALENDAR_AUTO_SYNC_NETWORK_STRATEGY_CONFIG");
    }

    public static AutoTask getInstance() {
        // The class-level lock ensures concurrent first callers share one instance.
        synchronized (ServerConfigTask.class) {
            if (instance == null)
                instance = new ServerConfigTask();
        }
        return instance;
    }
}
