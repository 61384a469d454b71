/*
 * Checked exception carrying only an optional message, with no cause.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.error;

public class SyncException extends Exception {

    public SyncException() {
        super();
    }

    public SyncException(String msg) {
        super(msg);
    }
}
