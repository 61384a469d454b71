package com.lenovo.lenovoabout.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Warns in the log when the host app's About configuration leaves every contact empty.
 */
public class AboutConfigChecker {
    public AboutConfigChecker(Context context) {
        AboutConfig config = new AboutConfig(context);
        if (TextUtils.isEmpty(config.getEmail()) && TextUtils.isEmpty(config.getWeibo())
                && TextUtils.isEmpty(config.getQQGroup()) && TextUtils.isEmpty(config.getWebSite())
                && TextUtils.isEmpty(config.getWeixin()) && TextUtils.isEmpty(config.getBBS())) {
            Log.w("LenovoAboutActivity", "About config: no contact configured");
        }
    }
}
