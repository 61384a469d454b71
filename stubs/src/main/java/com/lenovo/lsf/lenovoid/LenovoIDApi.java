package com.lenovo.lsf.lenovoid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.UUID;

/**
 * Stand-in for the Lenovo ID sign-in SDK (the maker's, not available): one local account. The
 * account page signs it in under the name in the system property "lenovoid.user" (default
 * "tester"); service tickets are issued by the cloud server stand-in named by the system property
 * "lcp.server.url" and kept per realm until a refresh is asked for.
 */
public final class LenovoIDApi {
    private static final String PREFS = "lenovoid_standin";
    private static OnLogoutFinishListener logoutListener;

    private LenovoIDApi() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void init(Context context, String appKey, String channel) {
    }

    public static void setLogoutFinishListener(OnLogoutFinishListener listener) {
        logoutListener = listener;
    }

    /**
     * Signs the local account in.
     */
    public static void showAccountPage(Activity activity, String realm) {
        prefs(activity).edit().putString("user", System.getProperty("lenovoid.user", "tester")).apply();
    }

    /**
     * Signs the local account out, drops its tickets and tells the listener.
     */
    public static void logout(Context context) {
        prefs(context).edit().clear().apply();
        if (logoutListener != null) {
            logoutListener.onLogoutFinish();
        }
    }

    public static LOGIN_STATUS getStatus(Context context) {
        return getUserName(context) != null ? LOGIN_STATUS.ONLINE : LOGIN_STATUS.OFFLINE;
    }

    public static String getUserName(Context context) {
        return prefs(context).getString("user", null);
    }

    public static String getUserId(Context context) {
        String user = getUserName(context);
        return user == null ? null : UUID.nameUUIDFromBytes(user.getBytes()).toString();
    }

    public static String getDeviceId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("device", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device", id).apply();
        }
        return id;
    }

    /**
     * The account's region code.
     */
    public static String getRegistLogcation(Context context, String st, String realm) {
        return getUserName(context) == null ? null : "cn";
    }

    /**
     * The realm's service ticket, or null when signed out or the server can't be reached.
     */
    public static String getStData(Context context, String realm, boolean fromServer) {
        String user = getUserName(context);
        String server = System.getProperty("lcp.server.url");
        if (user == null || server == null) {
            return null;
        }
        String key = "st." + realm;
        String ticket = prefs(context).getString(key, null);
        if (ticket == null || fromServer) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(server + "/lenovoid/st?user="
                        + URLEncoder.encode(user, "UTF-8") + "&realm=" + URLEncoder.encode(realm, "UTF-8"))
                        .openConnection();
                InputStream in = c.getInputStream();
                ticket = new Scanner(in, "UTF-8").useDelimiter("\\A").next().trim();
                in.close();
                prefs(context).edit().putString(key, ticket).apply();
            } catch (Exception e) {
                return null;
            }
        }
        return ticket;
    }
}
