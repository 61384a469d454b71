/*
 * Reads the device's connection state through ConnectivityManager and checks it against the
 * network level a sync requires. getCurrentStrategy takes the active network, and getStrategyFor
 * maps its type and mobile subtype to WIFI, NW3G or NW2G. isStrategyAllowed treats the three
 * values as an ordered scale: a current WIFI meets every requirement, and a current NW2G meets
 * only an NW2G one. When there is no connected network, the current level is reported as WIFI, so
 * every requirement passes. isWifiConnected scans all networks on its own and does not use this
 * mapping.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    /**
     * 判断Wi-Fi网络是否已连接
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Matches on the type name rather than getType(), and any connected Wi-Fi entry counts,
        // even if it is not the active network.
        NetworkInfo[] infos = cm.getAllNetworkInfo();
        if (infos != null) {
            for (int i = 0; i < infos.length; i++) {
                if ("WIFI".equals(infos[i].getTypeName())
                        && infos[i].isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 使用指定的网络策略是否允许
     */
    public static boolean isStrategyAllowed(Context context, NetworkStrategy networkStrategy) {
        boolean allowed = false;
        NetworkStrategy current = getCurrentStrategy(context);
        // A required NW2G is met by any current level, since all three rank at least 2G. For
        // example, a current NW3G passes a required NW2G or NW3G but fails a required WIFI.
        if (networkStrategy != null && networkStrategy == NetworkStrategy.NW2G) {
            if (current == NetworkStrategy.NW2G || current == NetworkStrategy.NW3G || current == NetworkStrategy.WIFI) {
                allowed = true;
            }
        } else if (networkStrategy != null && networkStrategy == NetworkStrategy.NW3G) {
            if (current == NetworkStrategy.NW3G || current == NetworkStrategy.WIFI) {
                allowed = true;
            }
        } else { // 默认情况为Wi-Fi
            // A null requirement also lands in this branch, so it is treated as requiring Wi-Fi.
            allowed = current == NetworkStrategy.WIFI ? true : false;
        }
        return allowed;
    }

    /**
     * 获取手机当前连接的网络类型
     *
     * @param context 环境上下文
     * @return 网络类型
     */
    public static NetworkStrategy getCurrentStrategy(Context context) { // 获取网络连接的方法
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE); //创建连接管理对象

        // A missing ConnectivityManager, a missing active network and a network that is present
        // but not CONNECTED all give the same WIFI answer. That answer lets isStrategyAllowed
        // accept any requirement.
        if (connectivity != null) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo(); //获取当前生效的网络对象
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                int nType = netInfo.getType(); //从网络对象中获取连接的类型
                int nSubtype = netInfo.getSubtype(); //从网络对象中获取连接的类型的子类
                return getStrategyFor(nType, nSubtype);
            } else {
                return NetworkStrategy.WIFI; // 没网络时当成Wi-Fi处理
            }
        } else {
            return NetworkStrategy.WIFI; // 没网络时当成Wi-Fi处理
        }
    }

    /**
     * 根据指定的网络类型获取网络策略枚举
     *
     * @param nType    网络类型
     * @param nSubtype 网络的子类，主要指移动网络的子类类型
     * @return 网络连接的策略
     */
    public static NetworkStrategy getStrategyFor(int nType, int nSubtype) {
        // Any type other than Wi-Fi or mobile, such as Ethernet, skips both branches and falls to
        // the final NW2G return.
        if (nType == ConnectivityManager.TYPE_WIFI) {
            return NetworkStrategy.WIFI;
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            // Subtypes not listed here, including LTE and any newer codes, reach default and rank
            // as NW2G, the lowest level.
            switch (nSubtype) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return NetworkStrategy.NW2G;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return NetworkStrategy.NW2G;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return NetworkStrategy.NW2G;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return NetworkStrategy.NW3G;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return NetworkStrategy.NW2G;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return NetworkStrategy.NW3G;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return NetworkStrategy.NW3G;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return NetworkStrategy.NW2G;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return NetworkStrategy.NW3G;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return NetworkStrategy.NW3G;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return NetworkStrategy.NW3G;
                default:
                    return NetworkStrategy.NW2G;
            }
        }
        return NetworkStrategy.NW2G;
    }

}
