/*
 * Answers whether the active network meets a Wi-Fi-only or an any-network requirement. The
 * connected network's type and subtype are mapped to a NetworkStrategy through NetworkUtils, and
 * that strategy is compared with the target. The class also keeps a small table of enabled flags
 * by id.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseBooleanArray;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.network.NetworkStrategy;
import com.lenovo.leos.cloud.lcp.sync.modules.network.NetworkUtils;

public final class NetworkStrategyUtil {

    private static SparseBooleanArray enabledIds = new SparseBooleanArray(2);
    public static int TYPE_FIRST = 1;
    public static int TYPE_SECOND = 2;

    public static boolean isEnabled(int id) {
        // An id with no stored entry reads as enabled, since true is the default.
        return enabledIds.get(id, true);
    }

    public static void setDisabled(int id) {
        enabledIds.delete(id);
    }

    /**
     * Whether the current network satisfies the required strategy
     * (Wi-Fi only, or any connected network).
     */
    public static boolean isAllowedForStrategy(boolean justWifi) {
        boolean allow = false;
        NetworkStrategy targetStrategy;

        // Without justWifi the target is NW2G, the loosest level, which accepts NW2G, NW3G and
        // WIFI.
        if (justWifi) {
            targetStrategy = NetworkStrategy.WIFI;
        } else {
            targetStrategy = NetworkStrategy.NW2G;
        }
        NetworkStrategy localNetworkStrategyEnum = currentStrategy(ContextUtil.getContext());
        if (targetStrategy != null && targetStrategy == NetworkStrategy.NW2G) {

            // Any other strategy, or none when the network is not connected, leaves allow false.
            // For example, a connected network mapped to NW3G passes when justWifi is false and
            // fails when it is true.
            if (localNetworkStrategyEnum == NetworkStrategy.NW2G || localNetworkStrategyEnum == NetworkStrategy.NW3G
                    || localNetworkStrategyEnum == NetworkStrategy.WIFI)
                allow = true;

        } else if (targetStrategy != null && targetStrategy == NetworkStrategy.NW3G) {

            if (localNetworkStrategyEnum == NetworkStrategy.NW3G || localNetworkStrategyEnum == NetworkStrategy.WIFI)
                allow = true;
        } else if (targetStrategy != null && targetStrategy == NetworkStrategy.WIFI) {
            allow = localNetworkStrategyEnum == NetworkStrategy.WIFI;
        }
        return allow;
    }

    private static NetworkStrategy currentStrategy(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkStrategy strategy = null;
        if (conMan == null) {
            // With no ConnectivityManager the network is treated as Wi-Fi, so either requirement
            // passes.
            strategy = NetworkStrategy.WIFI;
        } else {
            NetworkInfo net = conMan.getActiveNetworkInfo();
            // A missing or not yet connected network leaves strategy null, which no branch
            // accepts.
            if (net != null && net.getState() == NetworkInfo.State.CONNECTED) {
                int type = net.getType();
                int subtype = net.getSubtype();
                strategy = NetworkUtils.getStrategyFor(type, subtype);
            }
        }

        return strategy;
    }
}
