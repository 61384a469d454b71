package com.lenovo.lenovoabout.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed version of a package (the host app by default); versionCode -1 when it is not
 * installed.
 */
public class LocalAppInfo {
    public int versionCode = -1;
    public String versionName = "";
    public String appName = "";
    public String summary = "";

    public LocalAppInfo(Context context) {
        this(context, context.getPackageName());
    }

    public LocalAppInfo(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
            versionName = info.versionName;
            appName = String.valueOf(info.applicationInfo.loadLabel(pm));
            summary = appName + " " + versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appName = packageName;
        }
    }
}
