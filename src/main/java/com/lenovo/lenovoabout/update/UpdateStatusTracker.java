package com.lenovo.lenovoabout.update;

import java.util.HashMap;
import java.util.Map;

/**
 * What the update client is doing for a package: 1 idle, 2 checking, 3 downloading. One per
 * package, shared by every screen.
 */
public class UpdateStatusTracker {
    public static final int STATUS_IDLE = 1;
    public static final int STATUS_CHECKING = 2;
    public static final int STATUS_DOWNLOADING = 3;

    private static final Map<String, UpdateStatusTracker> sTrackers = new HashMap<String, UpdateStatusTracker>();
    private volatile int status = STATUS_IDLE;

    public static synchronized UpdateStatusTracker getInstance(String packageName) {
        UpdateStatusTracker tracker = sTrackers.get(packageName);
        if (tracker == null) {
            tracker = new UpdateStatusTracker();
            sTrackers.put(packageName, tracker);
        }
        return tracker;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
