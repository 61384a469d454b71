/*
 * Applies a pilot task result: the first non-empty URL becomes the current URI, and the first
 * recorded exception is logged and mapped to an error code. It returns 0 when there is none.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.http.CurrentUriHolder;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.a.d.error.ErrorCodeMapper;
import com.lenovo.leos.cloud.lcp.auth.UploadFuture.TaskResult;

import java.net.URI;
import java.util.List;

public class PilotResultHandler {

    public static int handleResult(TaskResult pilotResult) {
        for (String url : pilotResult.getUrls()) {
            if (!TextUtils.isEmpty(url)) {
                CurrentUriHolder.setCurrentUri(URI.create(url));
                break;
            }
        }
        List<Exception> exceptions = pilotResult.getExceptions();
        for (Exception e : exceptions) {
            LogUtil2.logError(e);
            // Returns from inside the loop, so only the first exception is used.
            return ErrorCodeMapper.getErrorCode(e);
        }
        return 0;
    }
}
