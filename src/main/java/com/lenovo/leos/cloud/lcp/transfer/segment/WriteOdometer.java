/*
 * Plans an upload as segments of at most segmentLength bytes, issued lazily in order and grouped
 * into parts of partLength bytes. parts holds issued but unfinished segments (offset to length),
 * and the transient executing map holds claimed offsets with their part number. Workers call
 * nextPart to claim a segment, completeSegment when it is done and releasePart to give a claim
 * back. Only one segment per part may be claimed at a time. State changes synchronize on the
 * instance.
 */
package com.lenovo.leos.cloud.lcp.transfer.segment;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class WriteOdometer implements Serializable {
    protected final TreeMap<Long, Long> parts = new TreeMap<>();
    protected transient Map<Long, Integer> executing = new HashMap<>();

    /**
     * Stays -1 until the final segment has been issued. isComplete requires it to be set, so an
     * upload is not done just because every issued segment finished.
     */
    protected volatile long lastSegmentOffset = -1;
    /**
     * Most recently issued segment. The next segment starts where this one ends, so {0,0} makes
     * the first segment start at 0.
     */
    private volatile long[] currentSegment = {0, 0};
    private final Serializable uploadObject;
    private final long totalLength;
    private final long partLength;
    private final long segmentLength;
    protected final int threadCount;

    public static WriteOdometer create(Serializable target, int threadCount,long totalLength,long partLength,long segmentLength) {
        WriteOdometer odometers = new WriteOdometer(target, threadCount, totalLength,partLength,segmentLength);
        odometers.fillThreads();
        return odometers;
    }

    private WriteOdometer(Serializable uploadObject, int maxThreadCount, long totalLength,long partLength,long segmentLength) {
        assert segmentLength <= partLength;
        this.uploadObject = uploadObject;
        this.totalLength = totalLength;
        this.partLength = partLength;
        this.segmentLength = segmentLength;
        // An empty upload has nothing to issue, so marking the last segment at 0 makes isComplete
        // true at once.
        if (totalLength == 0) {
            lastSegmentOffset = 0;
        }

        // Never uses more threads than segments: length 10 with segmentLength 4 gives 10/4+1 = 3,
        // so maxThreadCount 5 becomes 3.
        int uploadCount = (int) (totalLength / segmentLength) + 1;
        if (uploadCount < maxThreadCount) {
            threadCount = uploadCount;
        } else {
            threadCount = maxThreadCount;
        }
    }

    /**
     * Issues segments until the pending ones span threadCount distinct parts or the data runs out.
     * For example, with partLength 10, segmentLength 4 and 2 threads, it issues 0, 4 and 8 (part
     * 1) and then 10 (part 2).
     */
    private synchronized void fillThreads() {
        while (countParts() < threadCount) {
            long[] segment = nextSegment();
            if (segment == null) {
                break;
            }
        }
    }

    private int countParts() {
        Set<Integer> counts = new HashSet<>();
        Set<Long> offsets = parts.keySet();
        for (Long offset : offsets) {
            counts.add(partNumberOf(offset));
        }
        return counts.size();
    }

    private synchronized Map<Long, Integer> getExecutingMap() {
        if (executing == null) {
            executing = new HashMap<Long, Integer>();
        }
        return executing;
    }

    /**
     * Continuing that example: the first call claims 0, the second skips 4 and 8 because part 1 is
     * busy and claims 10, and a third returns null.
     */
    public synchronized long[] nextPart() {
        long[] ls;
        Set<Map.Entry<Long, Long>> entrySet = parts.entrySet();
        Map<Long, Integer> executing = getExecutingMap();
        for (Map.Entry<Long, Long> offsetLength : entrySet) {
            Long offset = offsetLength.getKey();
            Long length = offsetLength.getValue();
            if (offset == lastSegmentOffset && executing.size() > 0) {
                //最后一个片段等其他片段都执行完毕再执行
                continue;
            }
            int partNumber = partNumberOf(offset);
            boolean numberIsConflict = false;
            for (int pn : executing.values()) {
                if (pn == partNumber) {
                    numberIsConflict = true;
                    break;
                }
            }
            if (numberIsConflict) {
                continue;
            }
            executing.put(offset, partNumber);
            ls = new long[]{offset, length};
            return ls;
        }
        ls = null;
        return ls;
    }

    /**
     * The segment stays pending, so it can be claimed again.
     */
    public synchronized void releasePart(long offset) {
        Map<Long, Integer> executing = getExecutingMap();
        executing.remove(offset);
    }

    public synchronized void completeSegment(long offset){
        parts.remove(offset);
        getExecutingMap().remove(offset);
        if (!isComplete()){
            fillThreads();
        }
    }

    /**
     * Part numbers start at 1: with partLength 10, offsets 0-9 are part 1 and 10-19 are part 2.
     */
    public int partNumberOf(long offset) {
        return (int) (offset / partLength + 1);
    }

    /**
     * Cuts each segment so it never crosses a part boundary or the end. For example, totalLength
     * 23, partLength 10 and segmentLength 4 yield 0+4, 4+4, 8+2, 10+4, 14+4, 18+2, then 20+3,
     * which is marked last; after that it returns null.
     */
    protected synchronized long[] nextSegment() {
        long[] ls;
        long nextOffset = getNextOffset();
        if (nextOffset >= totalLength) {
            ls = null;
        } else {
            long nextLength = segmentLength;

            long partLeft = partLength - nextOffset % partLength;
            if (partLeft < nextLength) {
                nextLength = partLeft;
            }

            long totalLeft = totalLength - nextOffset;
            if (totalLeft <= nextLength) {
                nextLength = totalLeft;
                lastSegmentOffset = nextOffset;
            }

            currentSegment = new long[]{nextOffset, nextLength};
            parts.put(currentSegment[0], currentSegment[1]);
            ls = currentSegment;
        }
        return ls;
    }

    private long getNextOffset() {
        return currentSegment[0] + currentSegment[1];
    }

    public long getTotalLength() {
        return totalLength;
    }

    public synchronized boolean isComplete() {
        return lastSegmentOffset >= 0 && parts.size() == 0;
    }

    public boolean isLastSegment(long offset) {
        return lastSegmentOffset == offset;
    }

    public long getCurrentOffset() {
        return currentSegment[0];
    }

    public long getCurrentLength() {
        return currentSegment[1];
    }

    public Map<Long, Long> getParts() {
        @SuppressWarnings("unchecked")
        Map<Long, Long> target = (Map<Long, Long>) parts.clone();
        return target;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public Serializable getUploadObject() {
        return uploadObject;
    }
}
