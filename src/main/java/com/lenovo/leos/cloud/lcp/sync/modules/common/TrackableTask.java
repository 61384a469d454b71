/*
 * Base for sync tasks that report their outcome to the track service. execute only resolves
 * trackType, first from the conflict resolver and then from a default name. trackIfNeeded later
 * sends getResult, getTimeCost and getChangeNumber under that type. Tracking stays off unless a
 * subclass overrides shouldTrack. An overriding execute must resolve the type before trackIfNeeded
 * runs, because an empty type suppresses reporting.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.ConflictResolver;
import com.lenovo.leos.cloud.lcp.api.SyncListener;
import com.lenovo.leos.cloud.lcp.util.AppNameHelper;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;

public abstract class TrackableTask implements SyncTask {

    protected ConflictResolver problemResolver;
    protected SyncListener progressListener;
    protected String trackType;

    @Override
    public void execute() {
        resolveTrackType();
    }

    protected void resolveTrackType() {
        if (shouldTrack()) {
            if (problemResolver != null) {
                // A non-null answer must be a String; any other type fails the cast with
                // ClassCastException.
                Object typeExtra = problemResolver.resolve("PROBLEM_RESOVLER_TRACK_TYPE",
                        null);
                if (typeExtra != null) {
                    trackType = (String) typeExtra;
                }
            }
            // Falls back to the default when the resolver is absent, returns null, or gives an
            // empty string.
            if (TextUtils.isEmpty(trackType)) {
                trackType = buildTrackType();
            }
        }
    }

    private String buildTrackType() {
        // Subclasses supply the base name through getDefaultTrackType, which is "" unless
        // overridden.
        return AppNameHelper.replaceAppName(getDefaultTrackType());
    }

    protected void trackIfNeeded() {
        if (!TextUtils.isEmpty(getTrackType()) && shouldTrack()) {
            reportTaskResult();
        }
    }

    /**
     * Reports without checking anything, since the shouldTrack and empty-type checks live only in
     * trackIfNeeded. The long time cost is narrowed to int. Each getter is called twice, once for
     * the report and once for the log line.
     */
    public void reportTaskResult() {
        LcpCore
                .getInstance()
                .getTrackService()
                .track(trackType, getResult(), (int) getTimeCost(),
                        getChangeNumber());

        LogUtil2.logDebug("TrackableTask", "track task finish:" + trackType + ",result:"
                + getResult()
                + ",timeCost:" + getTimeCost() + ",changeNumber:" + getChangeNumber());
    }

    protected String getTrackType() {
        return trackType;
    }

    protected boolean shouldTrack() {
        return false;
    }

    protected String getDefaultTrackType() {
        return "";
    }

    protected int getChangeNumber() {
        return 0;
    }

    @Override
    public void setProgressListener(SyncListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void setProblemResolver(ConflictResolver problemResolver) {
        this.problemResolver = problemResolver;
    }

}
