/*
 * One callback reporting a step, its progress value and a Bundle of extras, answering with a
 * boolean.
 */
package com.lenovo.leos.cloud.lcp.api;

import android.os.Bundle;

public abstract interface ProgressListener2
{
    public abstract boolean onProgress(int step, int progress, Bundle bundle);
}
