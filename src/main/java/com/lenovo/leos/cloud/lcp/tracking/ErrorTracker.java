/*
 * Error-reporting counterpart of trackEvent. reportError queues a TaskPool task that builds the
 * same userName and dataNumber parameters and the same network or lsfApkVersion branches. For all
 * other result codes it adds the file size and a shortened error message instead. The task always
 * sends through AnalyticsReporter.sendEvent and releases the UsageCounter acquired by
 * trackWithError.
 */
package com.lenovo.leos.cloud.lcp.tracking;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.a.d.error.ErrorCodeMapper;
import com.lenovo.leos.cloud.lcp.http.ApkInfo;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.LogUtil2;
import com.lenovo.leos.cloud.lcp.util.UsageCounter;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

public class ErrorTracker extends BaseTracker {

    /**
     * fileSize is passed on its own because TrackInfo has no field for it.
     */
    private static Runnable createErrorTask(final TrackInfo trackInfo, final String fileSize) {
        return new Runnable() {
            @Override
            public void run() {
                ParamMap param = new ParamMap();
                try {
                    // 1. userName
                    param.put(1, "userName", AppIdentity.getHostId());
                    // 2. dataNumber
                    param.put(2, "dataNumber", trackInfo.getNumberText());

                    if (ErrorCodeMapper.isRecoverableCode(trackInfo.getResultCode())
                            || 404 == trackInfo.getResultCode()) {
                        if (shouldUpdateNetInfo(trackInfo)) {
                            refreshNetInfo(trackInfo);
                        }
                        param = addNetworkParams(param, trackInfo);
                    }
                    else if (ErrorCodeMapper.isCanceledCode(trackInfo.getResultCode())) {
                        // 3. lsfApkVersion
                        String lenovoIdApkVersion = ApkInfo.getVersionName();
                        param.put(3, "lsfApkVersion", lenovoIdApkVersion);
                        param.putExtra("lsfApkVersion", lenovoIdApkVersion);
                    } else {

                        // 4. fileSize
                        if (!TextUtils.isEmpty(fileSize)) {
                            param.put(4, "uploadDownloadFileSize", String.valueOf(fileSize));
                        }

                        // 5. errorMessage
                        if (!TextUtils.isEmpty(trackInfo.getErrorMessage()) && trackInfo.getResultCode() != 0) {
                            String description = trackInfo.getErrorMessage();
                            if (description.length() > 200) {
                                description = description.substring(0, 200);
                            }
                            param.put(5, "errorMsg", description);
                        }

                    }
                } catch (Exception e) {
                    LogUtil2.logWarning(e);
                } finally {
                    // Runs even if building parameters threw, so the event is still sent with what
                    // was collected and the counter is released.
                    AnalyticsReporter.getInstance().sendEvent(trackInfo.getEvent(), String.valueOf(trackInfo.getResultCode()),
                            trackInfo.getCost(), param);
                    UsageCounter.getInstance().release();
                }
            }
        };
    }

    public static void reportError(String event, int resultCode, int cost, int number,
                                   String failedUrl, String fileSize, String exceptionMsg) {

        TaskPool pool = TaskPool.getInstance();
        // The exception message becomes the TrackInfo error message, which the network branch
        // joins to the failed URL.
        pool.execute(createErrorTask(new TrackInfo(event, resultCode, cost, number, failedUrl, exceptionMsg),
                fileSize));
    }
}
