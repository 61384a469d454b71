package com.lenovo.leos.cloud.lcp.sync.modules.c.a.calllog;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.LcpCore;
import com.lenovo.leos.cloud.lcp.api.exception.CancelException;
import com.lenovo.leos.cloud.lcp.http.HttpRequest2;
import com.lenovo.leos.cloud.lcp.sync.modules.c.a.checksum.AddRecordsRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.c.a.checksum.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.CalllogQuery;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.model.CallLog;
import com.lenovo.leos.cloud.lcp.sync.modules.common.SyncDataType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.AbstractSyncTask;
import com.lenovo.leos.cloud.lcp.util.AppIdentity;
import com.lenovo.leos.cloud.lcp.util.ServerAddresses;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the call-log backup and restore: sums the local calls per month and number, sends
 * that checksum to the server and hands its answer to the subclass.
 */
public abstract class SyncTask extends AbstractSyncTask {

    protected CalllogQuery calllogQuery = new CalllogQuery();
    protected int resultCode = 0;
    protected long duration;
    protected long startTime;
    protected int addCount;
    protected int updateCount;
    /** Dedup key of each local call to its id. */
    protected Map<String, String> localIdMap = new HashMap<String, String>();

    public SyncTask(SyncDataType taskId) {
        super(taskId);
    }

    @Override
    protected void doWork() throws CancelException, IOException {
        startTime = System.currentTimeMillis();
        checkCallLogCount();
        result = resultCode;
    }

    protected void checkCallLogCount() throws CancelException, IOException {
        final Map<String, long[]> sums = new TreeMap<String, long[]>();
        final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
        calllogQuery.traverse(new CalllogQuery.CalllogFilter() {
            @Override
            public boolean matchesPhone(CallLog calllog, int cur, int total) {
                localIdMap.put(calllog.buildDedupKey(), String.valueOf(calllog.localId));
                String number = calllog.number == null ? "" : calllog.number;
                String key = monthFormat.format(new Date(calllog.date)) + number;
                long[] sum = sums.get(key);
                if (sum == null) {
                    sums.put(key, sum = new long[2]);
                }
                sum[0]++;
                sum[1] += calllog.duration;
                return !isCancelled();
            }
        }, null, null);
        if (isCancelled()) {
            throw new CancelException();
        }
        AddRecordsRequest request = new AddRecordsRequest(AppIdentity.getHostName());
        for (Map.Entry<String, long[]> e : sums.entrySet()) {
            request.addRecord(e.getKey().substring(0, 6), e.getKey().substring(6), (int) e.getValue()[0],
                    e.getValue()[1], null);
        }
        HttpRequest2 roller = new HttpRequest2(ServerAddresses.getSmsAddresses(), "callhistory/api/v2/checksum?ys=true",
                LcpCore.getInstance().getLenovoId(), "sms.cloudsync.example");
        ChecksumResponse checksum = new ChecksumResponse(postRequest(roller, request.toBytes(), true));
        if (checksum.getResult() != 0) {
            resultCode = -2;
            return;
        }
        onChecksum(checksum);
    }

    protected abstract void onChecksum(ChecksumResponse checksum) throws CancelException, IOException;

    protected abstract String getFinishEvent();

    public Bundle buildResult() {
        return super.buildProgressBundle();
    }

    @Override
    public Bundle buildProgressBundle() {
        return buildResult();
    }

    /** Progress within the current step, 0 to 1. */
    protected void setProgress(float progress) {
        reportProgress(progress * 100);
    }

    protected void notifyStep(int step) {
        setStep(step);
        reportProgress(0);
    }

    protected String postRequest(HttpRequest2 roller, byte[] body, boolean gzip) throws IOException {
        return postData(roller, body, gzip);
    }

    @Override
    protected boolean shouldTrack() {
        return true;
    }

    @Override
    protected String getDefaultTrackType() {
        return getFinishEvent();
    }

    @Override
    protected int getChangeNumber() {
        return addCount + updateCount;
    }
}
