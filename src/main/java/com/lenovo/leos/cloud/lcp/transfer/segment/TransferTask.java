/*
 * Contract for a transfer worker run on an executor: a Callable returning a String, plus status,
 * blocking wait, cancellation and result access.
 */
package com.lenovo.leos.cloud.lcp.transfer.segment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

public interface TransferTask extends Callable<String> {
    boolean isDone();

    /**
     * 等待task返回
     * @return task的结果，为task的URI
     */
    String await() throws InterruptedException, ExecutionException;
    void cancel(boolean mayInterruptIfRunning);
    String getResult();
}
