/*
 * Static helpers for request metadata: the Authorization header of a request, and the version name
 * of one fixed installed package. The app name and TGT are null.
 */
package com.lenovo.leos.cloud.lcp.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.leos.cloud.lcp.app.ContextUtil;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpRequestBase;

public class ApkInfo {
    public static String getAuthorization(HttpRequestBase httpRequest) {
        // If several Authorization headers are set, only the first is read; with none, the result
        // is null.
        Header header = httpRequest.getFirstHeader("Authorization");
        return (header != null) ? header.getValue() : null;
    }

    public static String getVersionName() {
        // "com" is returned unchanged if any step below throws, for example when the package is
        // not installed and getPackageInfo throws NameNotFoundException.
        String versionName = "com";
        try {
            PackageInfo pi = null;
            final Context context = ContextUtil.getContext();
            final PackageManager pm = context.getPackageManager();

            pi = pm.getPackageInfo("com.lenovo.lsf", 0);
            versionName = pi.versionName;
            // A missing or empty versionName becomes the four-letter text "null", not a null
            // reference.
            if (versionName == null || versionName.length() <= 0) {
                versionName = "null";
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getAppName() {
        return null;
    }

    /**
     * The app keeps no Lenovo ID TGT of its own, so this is null.
     */
    public static String getTgt() {
        return null;
    }
}
