package com.lenovo.lps.reaper.sdk;

import android.app.Activity;
import android.util.Log;

import com.lenovo.lps.reaper.sdk.api.ParamMap;

/**
 * Stand-in for the maker's analytics SDK: keeps the events and page visits it is given in the
 * log (tag AnalyticsTracker) and sends nothing.
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void trackEvent(String category, String action, String label, int value) {
        trackEvent(category, action, label, value, null);
    }

    public void trackEvent(String category, String action, String label, int value, ParamMap params) {
        Log.i(TAG, category + "," + action + "," + label + "," + value + (params == null ? "" : "," + params));
    }

    public void trackResume(Activity activity) {
        Log.i(TAG, "resume," + activity.getClass().getName());
    }

    public void trackPause(Activity activity) {
        Log.i(TAG, "pause," + activity.getClass().getName());
    }
}
