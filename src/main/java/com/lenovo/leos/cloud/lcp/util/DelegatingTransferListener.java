/*
 * Wraps a SyncListener so that a TimeoutGuard watches the transfer. The guard starts with the
 * first onStart, each progress callback resets its idle clock, and onFinish cancels it before
 * forwarding. Progress is forwarded only when its whole percentage rises, which thins out frequent
 * callbacks. The guard's name includes the id of the thread that built the wrapper.
 */
package com.lenovo.leos.cloud.lcp.util;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.api.SyncListener;

public class DelegatingTransferListener implements SyncListener {
  private SyncListener delegate;
  private TimeoutGuard guard;
  private long threadId;
  private boolean started = false;
  private int lastPercent = 0;
  private int lastSubPercent = 0;

  public DelegatingTransferListener(SyncListener delegatedListener,
      long timeoutThreshold, TimeoutGuard.TimeoutListener callBackListener) {

    this.delegate = delegatedListener;
    this.threadId = Thread.currentThread().getId();
    this.guard = new TimeoutGuard("Thread-" + this.threadId + "-TimeoutGuard");
    this.guard.setTimeoutMillis(timeoutThreshold);
    this.guard.setTimeoutListener(callBackListener);
  }

  @Override
  public void onStart(Bundle bundle) {
    // Only the first onStart starts the guard and is forwarded; later calls are dropped.
    if (!started) {
      this.guard.start();
      this.delegate.onStart(bundle);
      started = true;
    }
  }

  @Override
  public void onProgress(long current, long total, Bundle bundle) {
    this.guard.touch();
    // For example, 250 of 1000 gives 25, which is forwarded only if it exceeds the last forwarded
    // value. Because lastPercent starts at 0, a first report of 0% is never passed on.
    int percent = (int) (1.0f * current / total * 100f);
    if (lastPercent < percent) {
      lastPercent = percent;
      this.delegate.onProgress(current, total, bundle);
    }
  }

  @Override
  public void onSubProgress(long current, long total, Bundle bundle) {
    this.guard.touch();
    int subPercent = (int) (1.0f * current / total * 100f);
    if (lastSubPercent < subPercent) {
      lastSubPercent = subPercent;
      this.delegate.onSubProgress(current, total, bundle);
    }
  }

  @Override
  public void onFinish(Bundle bundle) {
    this.guard.cancel();
    this.delegate.onFinish(bundle);
  }

  public SyncListener getDelegate() {
    return delegate;
  }

}
