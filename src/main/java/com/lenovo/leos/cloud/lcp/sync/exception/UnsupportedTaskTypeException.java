/*
 * Checked exception with the same fixed message, declared alongside UnsupportedSyncTaskException
 * by execute and runTasks.
 */
package com.lenovo.leos.cloud.lcp.sync.exception;

public class UnsupportedTaskTypeException extends Exception {
    public UnsupportedTaskTypeException() {
        super("unsupported task type");
    }

}
