package com.lenovo.common;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's operator-build (CMCC) flag helper, under all the names the code
 * calls: this is not an operator build, so no operator countdown runs and background data is on.
 */
public class CmccCountdown {

    private static final Map<String, Long> countdowns = new HashMap<String, Long>();

    public static boolean isEnabled() {
        return false;
    }

    public static boolean isEnabled(Context context) {
        return false;
    }

    public static boolean isCmcc() {
        return false;
    }

    public static boolean isCmccVersion(Context context) {
        return false;
    }

    public static boolean isSupported() {
        return false;
    }

    public static boolean isRowVersion() {
        return false;
    }

    public static boolean shouldHideFeedback() {
        return false;
    }

    public static boolean isBackgroundDataEnabled() {
        return true;
    }

    public static boolean isCountdownDisabled() {
        return false;
    }

    public static boolean isCountdownOver() {
        return false;
    }

    /** Time left on the countdown kept at a location, -1 when it never started. */
    public static synchronized long getCountdownTime(String location) {
        Long time = countdowns.get(location);
        return time == null ? -1 : time;
    }

    public static synchronized void setCountdownTime(long time, String location) {
        countdowns.put(location, time);
    }
}
