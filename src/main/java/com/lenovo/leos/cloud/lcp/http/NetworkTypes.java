/*
 * Classifies the active connection as an int code: 0 for none or unknown, 3 for Wi-Fi, 1 for slow
 * mobile and 2 for fast mobile. getNetworkType asks ConnectivityManager for the active network.
 * For anything other than Wi-Fi it asks isSlowNetwork, which relies on isFastNetwork to judge the
 * type and subtype pair. Any exception, for example from a null context, yields 0.
 */
package com.lenovo.leos.cloud.lcp.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;

public class NetworkTypes {
    
    public static int getNetworkType() {
        
        try {
            Context context = ContextUtil.getContext();
            
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo == null || !activeNetInfo.isConnected()) {
                return 0;// UNKNOWN
            }
            
            if (activeNetInfo.isConnected()) {
                
                // Wi-Fi is returned here first, so the Wi-Fi case in isFastNetwork is not reached
                // from this path.
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return 3; //WIFI
                }
                
                // Every connected type other than Wi-Fi ends up here, including non-mobile ones.
                // isFastNetwork answers false for those, so they report 1.
                if (isSlowNetwork(activeNetInfo)) {
                    return 1;// slow mobile
                } else {
                    return 2;// fast mobile
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return 0; //UNKNOWN
        }
        // Kept so every path returns a value. It is reached only if the connection state changes
        // between the two isConnected calls.
        return 0;//UNKNOWN
    }

    private static boolean isSlowNetwork(NetworkInfo networkInfo) {
        boolean isSlowNetwork = false;
        // A network that is not in the CONNECTED state is not counted as slow.
        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            int networkType = networkInfo.getType();
            int subType = networkInfo.getSubtype();
            if (!isFastNetwork(networkType, subType)) {
                isSlowNetwork = true;
            }
        }
        return isSlowNetwork;
    }

    // fast as wifi
    private static boolean isFastNetwork(int networkType, int subTypeNum) {
        switch (networkType) {
        case ConnectivityManager.TYPE_WIFI:
            return true;
        case ConnectivityManager.TYPE_MOBILE:
            // Subtypes not listed, such as NETWORK_TYPE_LTE, fall to the default and count as
            // slow, so an LTE link reports 1.
            switch (subTypeNum) {
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;// 3G
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return true;// 3.5G
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true;// 3G
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true;// 3.5G
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false;// 2G
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;// 2G
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            case 0:
                return false;
            default:
                return false;
            }
        default:
            return false;
        }
    }
}
