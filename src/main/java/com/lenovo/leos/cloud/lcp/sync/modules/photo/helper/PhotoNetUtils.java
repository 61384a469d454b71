package com.lenovo.leos.cloud.lcp.sync.modules.photo.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;

/**
 * Whether a failed photo transfer is worth another try: only while the device has a connection.
 */
public final class PhotoNetUtils {

    private PhotoNetUtils() {
    }

    public static boolean canRetry(Context context, IOException e) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
