package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

/**
 * The counts of an earlier run that a caller hands back (resolver key "PROBLEM_RESOVLER_LAST_COUNT")
 * so that a resumed run goes on from them.
 */
public class CountRecord {
    private final int totalCount;
    private final int addCount;
    private final long realFlow;

    public CountRecord(int totalCount, int addCount, long realFlow) {
        this.totalCount = totalCount;
        this.addCount = addCount;
        this.realFlow = realFlow;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getAddCount() {
        return addCount;
    }

    public long getRealFlow() {
        return realFlow;
    }
}
