package com.lenovo.lenovoabout.utils;

/**
 * A version that the update server offers for a package.
 */
public class UpdateInfo {
    int versionCode;
    String versionName;
    String downloadUrl;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
