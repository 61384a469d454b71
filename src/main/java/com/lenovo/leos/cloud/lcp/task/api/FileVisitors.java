package com.lenovo.leos.cloud.lcp.task.api;

import com.lenovo.leos.cloud.lcp.api.exception.SyncException;

import java.io.IOException;

public final class FileVisitors {

    private FileVisitors() {
    }

    /**
     * Receives each downloaded object with its key.
     */
    public interface ContentVisitor {
        void accept(String objectKey, byte[] bytes) throws IOException, SyncException;
    }
}
