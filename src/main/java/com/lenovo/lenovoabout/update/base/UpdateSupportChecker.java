package com.lenovo.lenovoabout.update.base;

import com.lenovo.lenovoabout.update.LocalAppInfo;

import android.content.Context;

/**
 * Updates are checked only for packages that are installed.
 */
public class UpdateSupportChecker {
    private final Context context;

    public UpdateSupportChecker(Context context) {
        this.context = context;
    }

    public boolean isSupported(String packageName) {
        return new LocalAppInfo(context, packageName).versionCode >= 0;
    }
}
