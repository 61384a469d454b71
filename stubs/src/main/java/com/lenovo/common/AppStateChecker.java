package com.lenovo.common;

import android.content.Context;

/**
 * Stand-in for the maker's app-state helper: no operator countdown runs on this build.
 */
public class AppStateChecker {

    public static boolean isCountdownActive(Context context) {
        return CmccCountdown.isEnabled(context);
    }
}
