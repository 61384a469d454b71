/*
 * Decides whether automatic sync is enabled, fetching the per-module sync config from a server at
 * most once every 12 hours and otherwise reusing the config already stored in Prefs. runAutoSync
 * compares the current time with the saved "request_begin_time". When that time is stale, it takes
 * a non-blocking lock, checks that the server is reachable, posts a JSON description of the
 * device, SIM, account, screen and package to "v2/terminalconfig", and hands the parsed reply to
 * ServerConfigTask, which writes it to Prefs. The result is the task's isEnabled(), or false when
 * the fetch is skipped or fails.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.auto.calendarsync;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.http.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.Prefs;
import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.app.LsfWrapper;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.calendarsync.config.AutoTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.calendarsync.config.ServerConfigTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetworkChecker;

import java.lang.reflect.Field;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoSyncScheduler {
    /**
     * Created lazily on first use; the synchronized getInstance keeps it to one object.
     */
    private static AutoSyncScheduler instance;
    private Context context;
    private HttpRequestMachine httpClient;
    /**
     * Lets only one thread fetch at a time; other threads return false at once instead of waiting.
     */
    private ReentrantLock fetchLock;

    public static synchronized AutoSyncScheduler getInstance() {
        if (instance == null) {
            instance = new AutoSyncScheduler();
        }
        return instance;
    }

    private AutoSyncScheduler() {
        // Captured once at construction and reused by every later request build.
        context = ContextUtil.getContext();
        httpClient = new HttpRequestMachine();
        fetchLock = new ReentrantLock();
    }

    public boolean runAutoSync() {
        boolean hasTask;
        final long nowTime = System.currentTimeMillis();
        // Defaults to 0 on first run, so the elapsed time is huge and the first call always
        // fetches.
        final long beginTime = Prefs.getLong("request_begin_time", 0L);
        // 12 hours is 43,200,000 ms. If the clock is set back, the difference is negative, so the
        // stored config is used until the clock passes the saved time again.
        if (nowTime - beginTime >= (1000 * 60 * 60 * 12L)) {
            Log.d("CalendarAutoSyncTask","第一次进入或超过12小时，重新获取服务器自动备份配置");
            hasTask = fetchConfigWithLock();
        } else {
            hasTask = runTaskWithoutConfig();
        }
        return hasTask;
    }

    /**
     * A null config applies nothing, so the task answers from what earlier applyConfig calls left
     * in Prefs.
     */
    private boolean runTask(JSONObject localConfig) {
        AutoTask autoTaskService;
        autoTaskService = ServerConfigTask.getInstance();

        if (localConfig != null) {
            autoTaskService.applyConfig(localConfig);
        }

        return autoTaskService.isEnabled();
    }

    // 利用本地配置信息
    private boolean runTaskWithoutConfig() {
        return runTask((JSONObject) null);
    }

    private boolean fetchConfigWithLock() {
        // tryLock does not block. The finally unlocks on every path, including the return inside
        // try and the caught exception.
        if (fetchLock.tryLock()) {
            try {
                return fetchAndApplyConfig();
            } catch (final Exception e) {
                Log.e("CalendarAutoSyncTask","获取服务器自动备份配置", e);
            } finally {
                fetchLock.unlock();
            }
            return false;
        } else {
        	Log.d("CalendarAutoSyncTask","获取锁失败，上次触发获取服务器配置线程在30s内都还没有结束");
            return false;
        }
    }

    /**
     * Public and throwing, so callers that use it directly skip both the 12-hour check and the
     * lock.
     */
    public boolean fetchAndApplyConfig() throws Exception {
        if (!NetworkChecker.isServerReachable()) return false;
        final JSONObject localConfig = requestServerConfig();
        if (null == localConfig) return false;
        // The timestamp is saved before the config is applied, so a reply whose "result" is
        // non-zero still counts as a fresh fetch and blocks refetching for 12 hours, even though
        // applyConfig has by then cleared the stored keys.
        Prefs.putLong("request_begin_time", System.currentTimeMillis());
        return runTask(localConfig);
    }

    private JSONObject requestServerConfig() throws Exception {
        final JSONObject info = buildRequestInfo(context);

		String content;
		JSONObject service = null;
		
		HttpRequest2 roller = new HttpRequest2(ServerAddresses.getActiveAddresses(), "v2/terminalconfig", LcpCore.getInstance().getLenovoId(), "contact.sync-server.example");
		
        // Posts the request JSON as text; a reply that is not a JSON object makes the constructor
        // below throw JSONException.
        content = httpClient.postText(roller, info.toString());

        service = new JSONObject(content);
        
        LogUtil2.logDebug("CalendarAutoSyncTask","当前服务器自动备份配置为：" + service.toString());

        return service;
    }

    /**
     * Device-wide fields go at the top level. The SIM- and account-dependent fields go in a nested
     * "properties" object, attached at the end, so it is sent even when empty. Throws if the app's
     * own package cannot be looked up.
     */
    private JSONObject buildRequestInfo(Context context) throws JSONException, PackageManager.NameNotFoundException {
        final JSONObject info = new JSONObject();

        // TelephonyManager 标识数字和状态
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        info.put("device_id", tm.getDeviceId());
        info.put("device_model", Build.MODEL);
        info.put("brand", Build.BOARD);
        info.put("manufacturer", Build.MANUFACTURER);
        info.put("lang", getLanguage(context));
        final int sdkinit = android.os.Build.VERSION.SDK_INT;
        info.put("android_version", sdkinit);
        info.put("version_release", Build.VERSION.RELEASE);
        info.put("android_sdk", Build.VERSION.SDK);
        final String strMac = getMacAddress(context);
        info.put("mac", strMac);

        // phone_line_1, network, network_name, sim_operator,
        // sim_serial_number, sim_subscriber_id
        // gsm_location_cid gsm_location_lac
        // 以下信息只在插了 SIM 卡时可用
        final JSONObject props = new JSONObject();
        // SIM fields are read only when the SIM is ready; otherwise "properties" carries at most
        // the user name.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            try {
                props.put("phone_line_1", tm.getLine1Number());
                props.put("network", tm.getNetworkOperator());
                // 运营商名称
                props.put("network_name", tm.getNetworkOperatorName());
                // 同 network 相关。
                props.put("sim_operator", tm.getSimOperator());
                // SIM 卡序列号
                props.put("sim_serial_number", tm.getSimSerialNumber());
                // IMSI
                props.put("sim_subscriber_id", tm.getSubscriberId());

                // SIM 卡验证后的基站
                final GsmCellLocation gsmLocal = (GsmCellLocation) tm.getCellLocation();
                if (gsmLocal != null) {
                    final int cid = gsmLocal.getCid();
                    final int lac = gsmLocal.getLac();
                    props.put("gsm_location_cid", cid);
                    props.put("gsm_location_lac", lac);
                }
                // CDMA 此处不可用。
            } catch (final Exception e) {
                // 读取失败时忽略，已取得的信息照常上报
            }
        }

        try {
            final String account_name = LsfWrapper.getUsername(context);
            // Placed inside properties, not the top level.
            props.put("lenovo_user_name", account_name);
        } catch (final Exception e) {
            // 取不到用户名时不上报
        }

        final DisplayMetrics m = context.getResources().getDisplayMetrics();
        if (m != null) {
            info.put("dpi", m.densityDpi);
            // Formats the size as width*height, e.g. 1080*1920 for a 1080x1920 display.
            info.put("screen", String.format("%d*%d", m.widthPixels, m.heightPixels));
        }

        final ApplicationInfo app = context.getApplicationInfo();
        info.put("package_name", app.packageName);

        final PackageManager pm = context.getPackageManager();
        final PackageInfo pi = pm.getPackageInfo(app.packageName, 0);
        // True when the FLAG_SYSTEM bit is set in the application flags.
        info.put("in_system", (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        info.put("version_code", pi.versionCode);
        info.put("version_name", pi.versionName);
        try {
            // 通过反射读取首次安装时间，取不到时用当前时间
            final Field f = pi.getClass().getField("firstInstallTime");
            if (null != f) info.put("install_time", f.getLong(pi));
        } catch (final Exception e) {
            info.put("install_time", System.currentTimeMillis());
        }

        // 安装渠道
        final ApplicationInfo ai = pm.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA);
        final Bundle bundle = ai.metaData;
        if (null != bundle) {
            final String storeId = bundle.getString("lenovo:channel");
            // Sent only when the value is non-empty. "channel" is put unconditionally, and
            // org.json drops a key whose value is null.
            if (!TextUtils.isEmpty(storeId)) info.put("spread_channel_id", storeId);
            // channel 存的是客户端软件的版本类型
            info.put("channel", bundle.getString("SUS_VERTYPE"));
        }

        info.put("properties", props);
        return info;
    }

    /**
     * Returns "unknown" when there is no connection info or the address is empty. Otherwise it
     * uppercases the address and strips colons, dots and spaces, e.g. "aa:bb:cc:dd:ee:ff" becomes
     * "AABBCCDDEEFF".
     */
    private String getMacAddress(Context context) {
        final WifiManager wifi = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();

        String macAddress;
        if (info == null) {
            macAddress = "unknown";
        } else {
            macAddress = info.getMacAddress();
            if (TextUtils.isEmpty(macAddress)) {
                macAddress = "unknown";
            } else {
                macAddress = macAddress.toUpperCase().replaceAll("[:\\. ]+", "");
            }
        }
        return macAddress;
    }

    /**
     * Turns the locale into hyphen form, e.g. en_US becomes en-US, and keeps "zh-CN" if reading
     * the configuration throws.
     */
    private String getLanguage(Context context) {
        String strLanug = "zh-CN";
        try {
            final Configuration configuration = context.getResources().getConfiguration();
            strLanug = configuration.locale.toString().replace('_', '-');
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        return strLanug;
    }
}
