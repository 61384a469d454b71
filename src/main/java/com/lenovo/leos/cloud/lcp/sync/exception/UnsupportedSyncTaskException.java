/*
 * Checked exception with a fixed message, thrown when an executor rejects requested sync tasks.
 */
package com.lenovo.leos.cloud.lcp.sync.exception;

public class UnsupportedSyncTaskException extends Exception {
    public UnsupportedSyncTaskException() {
        super("unsupported task type");
    }

}
