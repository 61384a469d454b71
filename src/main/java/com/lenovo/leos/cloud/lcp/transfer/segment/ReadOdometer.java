/*
 * Tracks a segmented download: which byte ranges are still missing, and which of them a worker
 * currently holds. create splits the whole length into threadCount ranges. Workers call nextPart
 * to claim a range, finishPart to record bytes received from its front, and releasePart to give a
 * claim up. isDone reports when nothing remains and nothing is claimed. State-changing methods
 * synchronize on the instance, so several threads can share one.
 */
package com.lenovo.leos.cloud.lcp.transfer.segment;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ReadOdometer implements Serializable {
    private final TreeMap<Long, Long> parts = new TreeMap<>();
    /**
     * Claims are identified by end offset because finishPart moves a range's start but never its
     * end. The set is transient, so a restored instance starts with no claims.
     */
    protected transient Set<Long> executing = new HashSet<>();

    private final long totalLength;
    private final int threadCount;

    private ReadOdometer(int maxThreadCount, long totalLength) {
        assert totalLength > 0;
        assert maxThreadCount <= totalLength;
        this.totalLength = totalLength;
        this.threadCount = maxThreadCount;
    }

    private synchronized Set<Long> getExecutingSet() {
        if (executing == null) {
            executing = new HashSet<Long>();
        }
        return executing;
    }

    /**
     * Cuts [0, totalLength) into threadCount ranges of totalLength/threadCount bytes, with the
     * last range absorbing the remainder. For example, length 10 with 3 threads gives 0->3, 3->6
     * and 6->10.
     */
    private void splitParts() {
        long offsetStart, offsetEnd;
        offsetStart = 0;
        long partLength = totalLength / threadCount;

        while (offsetStart < totalLength) {
            offsetEnd = offsetStart + partLength;
            if (offsetEnd > totalLength || parts.size() == threadCount - 1) {
                offsetEnd = totalLength;
            }
            parts.put(offsetStart, offsetEnd);
            offsetStart = offsetEnd;
        }
    }

    public static ReadOdometer create(int maxThreadCount, long totalLength) {
        ReadOdometer newIns = new ReadOdometer(maxThreadCount, totalLength);
        newIns.splitParts();
        return newIns;
    }

    /**
     * Claims the unclaimed range with the lowest start and returns {start, end}, or returns null
     * when every remaining range is claimed.
     */
    public synchronized long[] nextPart() {
        long[] ls;
        Set<Map.Entry<Long, Long>> entrySet = parts.entrySet();
        Set<Long> executing = getExecutingSet();
        for (Map.Entry<Long, Long> odo : entrySet) {
            Long offsetStart = odo.getKey();
            Long offsetEnd = odo.getValue();
            if (!executing.contains(offsetEnd)) {
                executing.add(offsetEnd);
                ls = new long[]{offsetStart, offsetEnd};
                return ls;
            }
        }
        ls = null;
        return ls;
    }

    /**
     * Records length bytes received at the front of the range that starts at offset. That offset
     * must be a current start and its range must be claimed, otherwise IllegalStateException is
     * thrown. For example, range 0->3 with finishPart(0,2) becomes 2->3 and stays claimed;
     * finishPart(2,1) then removes it and drops the claim.
     */
    public synchronized void finishPart(long offset, long length) {
        Long offsetEnd = parts.get(offset);
        Set<Long> executing = getExecutingSet();
        if (offsetEnd == null) {
            throw new IllegalStateException("下载字节计数有错误, offsetStart没有紧接上一个片段位置");
        }
        if (!executing.contains(offsetEnd)) {
            throw new IllegalStateException("下载字节计数有错误, 不能完成没有开始的字节片段");
        }
        parts.remove(offset);
        if (offset + length < offsetEnd) {
            parts.put(offset + length, offsetEnd);
        } else {
            executing.remove(offsetEnd);
        }
    }

    public synchronized void releasePart(long endOffset) {
        Set<Long> executing = getExecutingSet();
        executing.remove(endOffset);
    }

    public int getThreadCount() {
        return threadCount;
    }

    /**
     * Returns a copy, so later changes to the odometer do not show in it.
     */
    public Map<Long, Long> getParts() {
        @SuppressWarnings("unchecked")
        Map<Long, Long> target = (Map<Long, Long>) parts.clone();
        return target;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("odometers:");
        for (Map.Entry<Long, Long> entry : parts.entrySet()) {
            sb.append("  ").append(entry.getKey()).append("->");
            sb.append(entry.getValue());
        }
        sb.append("\nthreadCount:").append(threadCount);
        return sb.toString();
    }

    public synchronized boolean isDone() {
        return parts.size() == 0 && getExecutingSet().size() == 0;
    }

    public long getTotalLength() {
        return totalLength;
    }
}
