/*
 * Start and finish notices plus two progress callbacks, each passing a current count against a
 * total with a Bundle of extras.
 */
package com.lenovo.leos.cloud.lcp.api;

import android.os.Bundle;

public abstract interface SyncListener
{
    public abstract void onSubProgress(long current, long total, Bundle extras);

    public abstract void onProgress(long current, long total, Bundle extras);

    public abstract void onStart(Bundle extras);

    public abstract void onFinish(Bundle extras);
}
