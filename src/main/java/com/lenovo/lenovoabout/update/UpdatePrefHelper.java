package com.lenovo.lenovoabout.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lenovo.lenovoabout.utils.UpdateInfo;

/**
 * The last update found for a package, kept in the "about_config" preferences.
 */
public class UpdatePrefHelper {
    private final SharedPreferences prefs;
    private final String packageName;

    public UpdatePrefHelper(Context context, String packageName) {
        this.prefs = context.getSharedPreferences("about_config", Context.MODE_PRIVATE);
        this.packageName = packageName;
    }

    public UpdateInfo getLastUpdateInfo() {
        String json = prefs.getString("last_update_info_" + packageName, null);
        return json == null ? null : new Gson().fromJson(json, UpdateInfo.class);
    }

    public void setLastUpdateInfo(UpdateInfo info) {
        prefs.edit().putString("last_update_info_" + packageName, new Gson().toJson(info)).apply();
    }

    public void clearLastLastUpdateInfo() {
        prefs.edit().remove("last_update_info_" + packageName).apply();
    }

    public int getLastUpdateVersionCode() {
        return prefs.getInt("last_update_version_code_" + packageName, 0);
    }

    public void setLastUpdateVersionCode(int versionCode) {
        prefs.edit().putInt("last_update_version_code_" + packageName, versionCode).apply();
    }
}
